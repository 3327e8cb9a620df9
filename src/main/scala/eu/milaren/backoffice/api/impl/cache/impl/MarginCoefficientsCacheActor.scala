/*
 * Caches margin coefficient data as an actor state built by folding SetCoefficients events through
 * updateState. The companion's props builds the actor, reading its persistence mode from config
 * while the caller supplies id, supervisor, indicator and recovery.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache.PersistenceMode
import eu.milaren.backoffice.api.impl.cache.impl.MarginCoefficientsCacheActor.SetCoefficients
import eu.milaren.backoffice.api.model.Asset
import eu.milaren.backoffice.api.model.risk.MarginCoefficientData
import eu.milaren.monitor.client.Indicator

class MarginCoefficientsCacheActor(
  override val id: String,
  override val supervisor: ActorRef,
  override val persistenceMode: PersistenceMode,
  override val cacheIndicator: Option[Indicator],
  override val recoveryStrategy: Recovery
) extends CacheActor[MarginCoefficientData] {
  /**
   * Both values start from the empty data, which stays in place until an event is applied.
   */
  override var state: MarginCoefficientData = MarginCoefficientData.empty
  override var lastState: MarginCoefficientData = MarginCoefficientData.empty
  override protected def updateState(s: MarginCoefficientData, event: Evt): MarginCoefficientData = event match {
    case SetCoefficients(asset, negative, positive, price, usePortfolioMargin) =>
      s.setCoefficients(asset, negative, positive, price, usePortfolioMargin)
    // Any event other than SetCoefficients is logged and returns the state unchanged instead of
    // failing.
    case m =>
      logger.warn(s"Unmatched message $m")
      s
  }
}

object MarginCoefficientsCacheActor {
  /**
   * The three amounts are optional and are passed to setCoefficients exactly as received.
   */
  case class SetCoefficients(asset: Asset,
    negative: Option[BigDecimal],
    positive: Option[BigDecimal],
    price: Option[BigDecimal],
    usePortfolioMargin: Boolean
  ) extends Evt

  /**
   * Config sits in its own parameter list, so props(config) can be partially applied into a
   * four-argument factory.
   */
  def props(config: Config)(
    id: String,
    supervisor: ActorRef,
    cacheIndicator: Option[Indicator],
    recovery: Recovery
  ) = Props(new MarginCoefficientsCacheActor(
    id,
    supervisor,
    PersistenceMode.fromConfig(config),
    cacheIndicator,
    recovery
  ))
}
