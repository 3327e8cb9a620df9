package eu.milaren.bootstrap

import java.io.File
import java.net.InetAddress

import com.codahale.metrics.MetricRegistry
import com.typesafe.config.{Config, ConfigFactory}
import eu.milaren.monitor.client.MonitorClient

/**
 * What every part of the platform gets from the program that runs it: its settings, a folder for
 * its own data, its name, metrics and monitoring.
 */
class Environment(settings: Config,
                  val module: String,
                  val hostname: String,
                  val dataDir: File,
                  val metrics: MetricRegistry,
                  val monitor: MonitorClient) {
  def config(): Config = settings
}

object Environment {
  /**
   * Builds the environment of `module` from the loaded settings; `milaren.environment.data-dir` names
   * the data folder, created when missing.
   */
  def apply(module: String, config: Config = ConfigFactory.load()): Environment = {
    val dataDir = new File(config.getString("milaren.environment.data-dir"))
    dataDir.mkdirs()
    new Environment(config, module, InetAddress.getLocalHost.getHostName, dataDir, new MetricRegistry, new MonitorClient(module))
  }
}
