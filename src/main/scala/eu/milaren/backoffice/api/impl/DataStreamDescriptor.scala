/*
 * Describes one data stream: where it lives, its empty starting value, how each JSON message turns
 * current data into new data, and its JMX view.
 */
package eu.milaren.backoffice.api.impl

import akka.actor.ActorRef
import com.google.gson.JsonObject

import scala.concurrent.{ExecutionContext, Future}

private[impl] trait DataStreamDescriptor[A <: AnyRef] {
  def path: String

  def id: String

  /**
   * Lowercases the id and turns every character other than a-z or hyphen into a hyphen, so
   * "Foo_Bar1" becomes "foo-bar-".
   */
  def metricPrefix: String = id.toLowerCase.replaceAll("[^-a-z]", "-")

  def emptyData: A

  def handleMessage(cacheStorage: ActorRef, currentData: A, messageType: String, message: JsonObject)(implicit ec: ExecutionContext): Future[A]

  def finalizeSnapshot(cacheStorage: ActorRef, data: A)(implicit ec: ExecutionContext): Future[A] =
    Future.successful(data)

  def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[A]): JmxExposer[A]
}
