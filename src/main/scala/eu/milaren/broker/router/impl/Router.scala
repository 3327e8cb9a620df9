package eu.milaren.broker.router.impl

import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.backoffice.api.{StreamingDataSource, UpdateListener}
import eu.milaren.backoffice.api.model.AccountSettingData
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.client.ConnectionListener.ConnectionState.Online
import eu.milaren.broker.router.{OrderRouter, RoutingContext, SessionConfig}

/**
  * Smart order router for the broker network.
  *
  * Tracks which gateways are online and the latest account settings, and builds routing contexts from them.
  *
  * @param environment the AppConfig for the running app
  * @param accountSettingStream the Stream of account settings.
  * @param sessionConfigs configuration of all sessions
  */
private[router] class Router(
  environment: Environment,
  accountSettingStream: StreamingDataSource[AccountSettingData],
  sessionConfigs: Map[String, SessionConfig]
) extends OrderRouter with StrictLogging {

  // Throws at construction if the config under this path does not match the reference, before any
  // subscription starts.
  environment.config.checkValid(ConfigFactory.defaultReference(), "milaren.order-router")

  @volatile private var onlineGateways = Set.empty[String]
  /**
   * Stays None until the stream has data.
   */
  @volatile private var accountSettings: Option[AccountSettingData] = accountSettingStream.initializedData
  private val accountSubscription = accountSettingStream.activate().addListener(
    new UpdateListener[AccountSettingData] {
      override def dataUpdated(currentData: AccountSettingData): Unit = {
        accountSettings = Some(currentData)
      }
    },
    coalesce = true
  )

  /**
    * Get a new RoutingContext for the current moment.
    */
  override def currentContext = new RoutingContext(
    onlineGateways = onlineGateways,
    accountSettings = accountSettings,
    sessionConfig = None,
    timestamp = System.currentTimeMillis
  )

  /**
    * Get a new RoutingContext for the current moment and a specific session.
    *
    * @param id the session id
    */
  override def currentContext(id: String) = new RoutingContext(
    onlineGateways = onlineGateways,
    accountSettings = accountSettings,
    sessionConfig = sessionConfigs.get(id),
    timestamp = System.currentTimeMillis
  )

  /**
   * After cancelling, account settings keep their last value.
   */
  override def shutdown(): Unit = {
    accountSubscription.cancel()
  }

  override def connectionStateChanged(address: String, state: ConnectionState): Unit = {
    val available = state match {
      // Any state other than Online removes the address. Repeated adds or removes leave the set
      // unchanged.
      case Online(_) => true
      case _ => false
    }
    // The lock makes the read and replace of the set one step, so two gateways changing state at
    // once cannot drop each other's update. Readers skip the lock and see the last whole immutable
    // set through the volatile field.
    synchronized {
      val currentlyAvailable = onlineGateways
      onlineGateways = if(available) {
        currentlyAvailable + address
      } else {
        currentlyAvailable - address
      }
    }
  }
}

private[router] object Router {
  private case class BrokerAvailabilityChanged(url: String, available: Boolean)
}
