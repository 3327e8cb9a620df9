package eu.milaren.broker.router.impl

import com.google.gson.JsonObject

/**
 * What a constraint reader may need beside its own JSON: the route's gateway address and the whole
 * instrument document.
 */
private[router] case class ReadContext(brokerUrl: String, rawInstrument: JsonObject)
