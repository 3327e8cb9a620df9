/*
 * Converts between Scala model values and protobuf field types. BigDecimal maps to and from the
 * legacy Decimal, which holds an unscaled long and a scale, and UUID maps to and from a 16-byte
 * ByteString. Most conversions are implicit, so model values can be passed to and read from
 * messages directly. Null on the proto side maps to null, or to None for the Option variants.
 */
package eu.milaren.orderdb.proto

import java.math.{BigDecimal => JBigDecimal, BigInteger, RoundingMode}
import java.nio.ByteBuffer

import scala.language.implicitConversions
import scala.math.BigDecimal
import java.util.UUID

import io.protostuff.ByteString
import eu.milaren.broker.model.OrderType
import eu.milaren.orderdb.proto.legacy.Decimal

// Conversions between model values and protobuf messages
object Conversions {
  // Maximal number of significant digits kept
  private val MaxPrecision = 18

  /**
   * Rounds half-even to at most 18 significant digits by lowering the scale. For example,
   * 1.2345678901234567891 (precision 20, scale 19) gets scale 17. An integer part longer than 18
   * digits would need a negative scale and throws instead.
   */
  private def truncateBigDecimal(decimal: JBigDecimal): JBigDecimal = {
    if (decimal.precision > MaxPrecision) {
      val scaleDiff = MaxPrecision - decimal.precision() // Negative because precision is too large
      val newScale = decimal.scale + scaleDiff

      if (newScale < 0)
        throw new IllegalArgumentException("Decimal number is too large")

      decimal.setScale(newScale, RoundingMode.HALF_EVEN)
    } else {
      decimal
    }
  }

  implicit def bigDecimalToProto(decimal: BigDecimal): Decimal = {
    // Trailing zeros are stripped first, so 1.500 becomes unscaled 15 with scale 1, and 1500
    // becomes 15 with scale -2.
    val truncated = truncateBigDecimal(decimal.bigDecimal.stripTrailingZeros())
    val unscaledValue = truncated.unscaledValue()

    // A bit length over 63 means the unscaled value does not fit a signed long.
    if (unscaledValue.bitLength() > 63)
      throw new IllegalArgumentException("Unscaled value too large")

    val unscaledLong = unscaledValue.longValue()
    new Decimal(unscaledLong, truncated.scale())
  }

  /**
   * None maps to a null Decimal.
   */
  implicit def optBigDecimalToProto(decimal: Option[BigDecimal]): Decimal = {
    decimal.map(bigDecimalToProto).orNull
  }

  implicit def protoToBigDecimal(decimal: Decimal): BigDecimal = {
    if (decimal != null) {
      // The value is rebuilt as unscaled times ten to the minus scale, so 15 with scale 1 gives
      // 1.5. The Java result is lifted to a Scala BigDecimal implicitly.
      new JBigDecimal(BigInteger.valueOf(decimal.getValue), decimal.getScale)
    } else null
  }

  implicit def protoToOptBigDecimal(decimal: Decimal): Option[BigDecimal] = {
    Option(protoToBigDecimal(decimal))
  }

  implicit def convertUUID(uuid: UUID): ByteString = {
    if (uuid != null) {
      // ByteBuffer writes big-endian, so the most significant eight bytes come first.
      val result = ByteBuffer.allocate(16)
      result.putLong(uuid.getMostSignificantBits)
      result.putLong(uuid.getLeastSignificantBits)
      result.flip()
      ByteString.copyFrom(result.array)
    } else null
  }

  implicit def convertUUID(uuid: ByteString): UUID = {
    if (uuid != null) {
      // Only exactly 16 bytes are accepted. They are read in the same order they are written
      // above, so a round trip gives back the same UUID.
      if (uuid.size != 16)
        throw new IllegalArgumentException(s"Invalid length, expected 16, got ${uuid.size} bytes")

      val buffer = uuid.asReadOnlyByteBuffer()
      val msb = buffer.getLong
      val lsb = buffer.getLong

      new UUID(msb, lsb)

    } else null
  }

  //
  // Convenience
  //

  def limitPrice(from: OrderType): Option[BigDecimal] = OrderType.limitPrice(from)
  def stopPrice(from: OrderType): Option[BigDecimal] = OrderType.stopPrice(from)
}
