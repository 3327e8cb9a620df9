/*
 * Models a broker endpoint given as a URI string, which can resolve to socket addresses and supply
 * an id and an optional metric name. Address.apply picks one of three private variants by URI
 * scheme: a fixed host and port, an SRV record lookup, or an invalid marker. Parse failures are
 * not thrown; they are kept in the invalid marker and reported as a Left when resolve is called.
 */
package eu.milaren.broker.client.impl.transport

import java.net.{InetSocketAddress, URI}

import com.velnelio.commons.utils.dns.SRVRecord

/**
  * Broker address
  */
trait Address {

  /**
    * Resolve address (useful for SRV record address)
    *
    * @return Either error message or list of InetSocketAddress
    */
  def resolve(): Either[String, Seq[InetSocketAddress]]

  /**
    * ID of the address
    */
  def id: String

  /**
   * None only for invalid addresses; the other variants derive it through extractMetricName.
   */
  def metricName: Option[String]

  override def toString: String = id
}

object Address {

  /**
   * Removes each ".corp.example" occurrence, then turns the remaining dots into dashes, e.g.
   * "a.b.corp.example-5" becomes "a.b-5" and then "a-b-5".
   */
  def extractMetricName(host: String): String = {
    host
      .replaceAllLiterally(".corp.example", "")
      .replaceAllLiterally(".", "-")
  }

  /**
    * Parses broker address uri:
    * - broker://srvname -- SRV record address
    * - tcp://host:port -- host:port address
    *
    * @param brokerUri broker uri to parse
    * @return parsing result
    */
  def apply(brokerUri: String): Address =
    try {
      val uri = new URI(brokerUri)
      uri.getScheme match {
        // The tcp scheme needs an explicit positive port, while the broker scheme must have none,
        // since getPort returns -1 when no port is given.
        case "tcp" if uri.getPort > 0 => TcpAddress(uri.getHost, uri.getPort)
        case "broker" if uri.getPort == -1 => SRVAddress(uri.getHost)
        case _ => InvalidAddress(brokerUri, "Malformed broker URL")
      }
    } catch {
      // URI syntax errors become an invalid address carrying the exception text.
      case e: Exception => InvalidAddress(brokerUri, s"$e")
    }

  private case class TcpAddress(host: String, port: Int) extends Address {
    override def resolve(): Right[Nothing, Seq[InetSocketAddress]] = Right(Seq(new InetSocketAddress(host, port)))
    override val metricName: Some[String] = Some(extractMetricName(s"$host-$port"))
    override val id: String = s"tcp://$host:$port"
  }

  private case class SRVAddress(name: String) extends Address {
    override def resolve(): Either[String, Seq[InetSocketAddress]] =
      // Looks up service "broker2" over tcp; a lookup error passes through unchanged as the Left.
      SRVRecord.resolve(name, "broker2", "tcp").right
        .map { records =>
          records.map(rec => new InetSocketAddress(rec.host, rec.port))
        }
    override val metricName: Some[String] = Some(extractMetricName(name))
    override val id: String = s"broker://$name"
  }

  private case class InvalidAddress(uri: String, reason: String) extends Address {
    override def resolve(): Left[String, Nothing] = Left(s"Invalid broker addressId $uri: $reason")
    override val id: String = uri
    override def metricName: None.type = None
  }

}
