/*
 * Holds a six-byte hardware address, parsed from and printed as colon-separated hex.
 */
package eu.milaren.broker.model

import scala.collection.immutable.Iterable

case class MacAddress(address: Iterable[Byte]) {
  {
    require(address.size == 6, "Mac address has to consist of 6 bytes")
  }
  /**
   * Masking with 0xFF prints bytes unsigned (-1 becomes ff), and there is no padding, so 10 prints
   * as a.
   */
  override def toString:String = address.map(_ & 0xFF).map(_.toHexString).mkString(":")
}

object MacAddress {
  def forString(address: String):MacAddress = MacAddress(address.split(":").map(
    Integer.parseInt(_, 16).toByte
  ).toList)
}
