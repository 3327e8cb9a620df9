/*
 * Converts UUIDs to a 16-byte big-endian ByteString and back, and converts BigDecimals to the
 * Decimal message as two's-complement unscaled bytes plus a scale. Decoding a Decimal switches to
 * the old long-based encoding when the new fields are absent, and for that it delegates to
 * OldDecimalConversions.
 */
package eu.milaren.commons.protobuf;

import io.protostuff.ByteString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Utility class for converting UUIDs and decimals to and from their protobuf representations.
 */
public class Conversions {
    public static ByteString uuidToProto(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // ByteBuffer is big-endian by default, and uuidFromProto reads the two longs in the same
        // order, so the UUID round-trips.
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        buffer.position(0);
        return ByteString.copyFrom(buffer.array());
    }

    public static UUID uuidFromProto(ByteString byteString) {
        if (byteString.size() != 16) {
            throw new IllegalArgumentException("Expected 16 bytes, got " + byteString.size());
        }
        ByteBuffer buffer = byteString.asReadOnlyByteBuffer();
        long msb = buffer.getLong();
        long lsb = buffer.getLong();
        return new UUID(msb, lsb);
    }

    public static Decimal decimalToProto(BigDecimal src) {
        //reduce scale
        src = src.stripTrailingZeros();

        // After stripping, 12.3400 gives unscaled 1234 and scale 2, stored as bytes 0x04 0xD2;
        // 1200 gives unscaled 12 and scale -2, so the scale can be negative.
        byte[] magnitude = src.unscaledValue().toByteArray();
        int scale = src.scale();

        Decimal result = new Decimal();
        result.setValue(ByteString.copyFrom(magnitude));
        result.setScale(scale);
        return result;
    }

    public static Decimal decimalToOldProto(BigDecimal src) {
        return OldDecimalConversions.decimalToProto(src);
    }

    //falls back to the old encoding when neither value nor scale is set
    public static BigDecimal decimalFromProto(Decimal src) {
        if (src.getValue() == null && src.getScale() == null) {
            return OldDecimalConversions.decimalFromProto(src);
        }
        // BigInteger reads the bytes as big-endian two's complement, the inverse of toByteArray in
        // decimalToProto.
        BigInteger unscaled = new BigInteger(src.getValue().toByteArray());
        return new BigDecimal(unscaled, src.getScale());
    }
}
