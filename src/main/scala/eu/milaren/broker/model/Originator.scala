/*
 * Describes who placed an order and through which source, and renders it for logs via toString.
 * The source label gains module and tag when present, and the network address is appended only
 * when one is set.
 */
package eu.milaren.broker.model

import java.net.InetAddress

case class Originator(username: String, source: OrderSource,
                      module: Option[String] = None, tag: Option[String] = None,
                      address: Option[InetAddress] = None, macAddress: Option[MacAddress] = None) {
  private def sourceInfo = {
    val parts = scala.collection.mutable.ArrayBuffer.empty[String]
    parts ++= module
    parts ++= tag
    // Module and tag join with "/". For module "ui" and no tag this gives "ui", shown as "<source>
    // (ui)". With neither set, only the source is shown.
    parts.mkString("/") match {
      case "" => source.toString
      case s => s"$source ($s)"
    }
  }

  private def addressInfo = address match {
    // The hardware address is shown only alongside a network address, never on its own.
    case Some(addr) => s" from ${addr.getHostAddress} $hardwareAddressInfo"
    case None => ""
  }

  private def hardwareAddressInfo = macAddress match {
    case Some(addr) => s"($addr)"
    case None => ""
  }

  override def toString() = s"Originator($username via $sourceInfo$addressInfo)"
}
