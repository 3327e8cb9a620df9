package examples

import java.util.UUID

import eu.milaren.broker.client.impl.OdbRecords
import eu.milaren.broker.model.{ErrorCode, ErrorGroup, ErrorInfo}
import eu.milaren.orderdb.model.client._
import eu.milaren.orderdb.proto.{client, ClientConversions}
import org.joda.time.Instant

/** Converts an order-DB client request and a server response both ways, and reads an order-DB log record. */
object OrderDbExample {
  def main(args: Array[String]): Unit = {
    val request = ClientMessage(Some(1), ClientRequest.SubscriptionRequest(Accounts.Specific(Set("M-1")), includeAutomationOrders = false, 50))
    val protoRequest: client.ClientMessage = ClientConversions.convertRequest(request)
    println(s"request:   $request\n  back:    ${ClientConversions.convertRequest(protoRequest)}")

    val response = ServerMessage(Some(1), TriggerOcoGroup(OcoGroup(UUID.randomUUID(), "M-1")))
    val protoResponse: client.ServerMessage = ClientConversions.convertResponse(response)
    println(s"response:  $response\n  back:    ${ClientConversions.convertResponse(protoResponse)}")

    // A rejected modification, written as the broker client's ODBClient logs it
    val record = OdbRecords.internalModificationReject(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), Instant.now(),
      ErrorInfo.default(ErrorGroup.MilarenRiskCheck, ErrorCode.InsufficientFreeMoney))
    println(s"log record (${record.length} bytes):")
    OdbRecords.read(record).foreach(update => println(s"  $update"))
  }
}
