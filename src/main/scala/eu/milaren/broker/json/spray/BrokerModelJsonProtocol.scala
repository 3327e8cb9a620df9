/*
 * Mixes spray-json's default formats with three further traits; the object exposes them for
 * import.
 */
package eu.milaren.broker.json.spray

import spray.json.DefaultJsonProtocol

trait BrokerModelJsonProtocol extends DefaultJsonProtocol
    with CommonFormats
    with BrokerModelFormats
    with BrokerEnumMapperInstances

object BrokerModelJsonProtocol extends BrokerModelJsonProtocol
