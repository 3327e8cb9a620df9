package eu.milaren.backoffice.api.impl

import java.net.URI
import javax.management.ObjectName

import scala.concurrent.duration.FiniteDuration

private[impl] case class ClientConfig(
  baseUrl: URI,
  streamHeartbeatTimeout: FiniteDuration,
  streamSyncTimeout: FiniteDuration,
  streamRestartInterval: FiniteDuration,
  streamCoalescingInterval: FiniteDuration,
  requestTimeout: FiniteDuration,
  indicatorPrefix: Option[Seq[String]],
  managementId: Option[String]
) {
  private def objectKey(key: String, value: String): String = {
    key + "=" + value
  }
  /**
   * Returns None when managementId is absent. Example: id "a", type "stream", name "x" gives
   * eu.milaren.backoffice-client:id=a,itemType=stream,name=x. Unquoted ',', '=' or ':' in a value
   * makes ObjectName throw.
   */
  def objectName(objectType: String, name: Option[String] = None): Option[ObjectName] = {
    managementId.map { id =>
      val keyStr = (Seq(
          objectKey("id", id),
          objectKey("itemType", objectType)
      ) ++ name.map(objectKey("name", _))).mkString(",")
      new ObjectName(s"eu.milaren.backoffice-client:$keyStr")
    }
  }
  def streamUrl(descriptor: DataStreamDescriptor[_]) = {
    baseUrl.resolve(descriptor.path).toASCIIString
  }
}
