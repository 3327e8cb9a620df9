/*
 * Encodes and decodes the old long-based decimal form, rounding inputs to at most 18 significant
 * digits before storing the unscaled value in oldValue.
 */
package eu.milaren.commons.protobuf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Conversions for the old decimal encoding (oldValue/oldScale fields of Decimal).
 */
class OldDecimalConversions {
    private static final int MAX_PRECISION = 18;

    static Decimal decimalToProto(BigDecimal src) {
        //precision is cut to MAX_PRECISION so the unscaled value fits in a long
        BigDecimal value = truncateBigDecimal(src).stripTrailingZeros();
        long longValue = value.unscaledValue().longValue();
        int scale = value.scale();

        Decimal result = new Decimal();
        // A zero value or zero scale is left unset, so the field keeps Decimal's shared default
        // and writeTo omits it.
        if (longValue != 0) {
            result.setOldValue(longValue);
        }
        if (scale != 0) {
            result.setOldScale(scale);
        }
        return result;
    }

    private static BigDecimal truncateBigDecimal(BigDecimal src) {
        if (src.precision() > MAX_PRECISION) {
            // For 123.45678901234567891 (precision 20, scale 17), scaleDiff is -2 and newScale 15,
            // rounding HALF_EVEN to 18 digits; a 21-digit integer gives newScale -3 and throws.
            int scaleDiff = MAX_PRECISION - src.precision();
            int newScale = src.scale() + scaleDiff;
            if (newScale < 0) {
                throw new IllegalArgumentException("Decimal number is too large");
            }
            return src.setScale(newScale, RoundingMode.HALF_EVEN);
        }
        return src;
    }

    static BigDecimal decimalFromProto(Decimal src) {
        BigInteger unscaled = BigInteger.valueOf(src.getOldValue());
        return new BigDecimal(unscaled, src.getOldScale());
    }
}
