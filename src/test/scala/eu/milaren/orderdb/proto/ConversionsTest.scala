/*
 * Checks that bigDecimalToProto refuses more than 18 significant digits and that a decimal of
 * exactly 18 digits survives the round trip unchanged, and also checks the round trip of UUID to
 * ByteString.
 */
package eu.milaren.orderdb.proto

import java.util.UUID

import eu.milaren.orderdb.proto.Conversions._
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

/** BigDecimal <-> legacy Decimal and UUID <-> ByteString. */
class ConversionsTest {
  @Test def decimalOfMoreThan18DigitsIsRefused(): Unit =
    // This value has 19 digits, one more than allowed.
    assertThrows(classOf[IllegalArgumentException], () => bigDecimalToProto(BigDecimal("1234567890123456789")))

  @Test def decimalOf18DigitsFitsExactly(): Unit = {
    val decimal = BigDecimal("-98765432.1234567891")
    // Comparing the java.math.BigDecimal values also checks the scale: "-98765432.1234567891" has
    // 8 + 10 = 18 digits and must come back with its 10 decimals.
    assertEquals(decimal.bigDecimal, protoToBigDecimal(bigDecimalToProto(decimal)).bigDecimal)
  }

  @Test def uuid(): Unit = {
    val uuid = UUID.randomUUID()
    assertEquals(uuid, convertUUID(convertUUID(uuid)))
  }
}
