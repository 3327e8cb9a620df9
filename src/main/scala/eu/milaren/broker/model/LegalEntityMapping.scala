/*
 * Builds a lookup from client and broker entity pairs to legal entity info out of config, and
 * answers proxy lookups from it. fromConfig reads each mapping entry either as direct entity data
 * or as a cross reference. It then resolves cross entries by chaining two direct entries.
 */
package eu.milaren.broker.model

import com.typesafe.config.{Config => TypesafeConfig}

import eu.milaren.broker.model.LegalEntityMapping.MappingKey

import scala.collection.JavaConverters._

case class LegalEntityMapping(accountMapping: Map[MappingKey, LegalEntityInfo]) {
  def proxyLegalEntity(brokerLegalEntity: String, clientLegalEntity: String): Option[LegalEntityInfo] =
    // Identical entities need no proxy, so the map is skipped.
    if (brokerLegalEntity == clientLegalEntity) {
      None
    } else {
      for {
        entityMapping <- accountMapping.get(MappingKey(clientLegalEntity, brokerLegalEntity))
      } yield entityMapping
    }
}

object LegalEntityMapping {
  private def optString(config: TypesafeConfig, key: String): Option[String] = {
    if (config.hasPath(key)) { Some(config.getString(key)) } else { None }
  }

  case class MappingKey(
    clientEntity: String,
    brokerEntity: String
  )

  case class CrossLegalEntity(crossEntity: String)

  def fromConfig(config: TypesafeConfig): LegalEntityMapping = {
    // toMap keeps the last entry for a duplicate key.
    val mapping = config.getConfigList("mapping").asScala.view.map { entry =>
      val key = MappingKey(entry.getString("client-entity"), entry.getString("broker-entity"))
      // A cross entry reads no direct fields, and a direct entry with username, account or
      // counterparty absent makes getString throw.
      val data = optString(entry, "cross-entity") match {
        case None =>
          LegalEntityData(
            user = entry.getString("username"),
            account = entry.getString("account"),
            counterparty = entry.getString("counterparty"),
            counterUser = optString(entry, "counter-username"),
            counterAccount = optString(entry, "counter-account"),
            markupUser = optString(entry, "markup-username"),
            markupAccount = optString(entry, "markup-account")
          )
        case Some(crossLegalEntity) =>
          CrossLegalEntity(crossLegalEntity)
      }

      key -> data
    }.toMap

    // For client A, broker B and cross C, the info joins entry (C,B) as proxy with (A,C) as cross.
    // A missing direct entry throws.
    val dataMapping = mapping.collect { case (k, v: LegalEntityData) => k -> LegalEntityInfo(v, None) }
    // A cross entry chains the cross entity -> broker mapping with the client -> cross entity mapping
    val crossMapping = mapping.collect { case (k, v: CrossLegalEntity) => k -> LegalEntityInfo(
      dataMapping(MappingKey(v.crossEntity, k.brokerEntity)).proxyLegalEntityData,
      Some(dataMapping(MappingKey(k.clientEntity, v.crossEntity)).proxyLegalEntityData)
    ) }

    // Both maps come from one map, so their keys are disjoint.
    LegalEntityMapping(dataMapping ++ crossMapping)
  }
}
