package eu.milaren.symboldb.impl

import java.net.{URLDecoder, URLEncoder}

private[impl] object Utils {
  def metricName(instance: String, metric: String): String = {
    // Each run of spaces becomes one hyphen, so "main  feed" gives "main-feed".
    val escapedPrefix = instance.replaceAll(" +", "-")
    s"symboldb-client.$escapedPrefix.$metric"
  }

  def indicatorPath(instance: String, name: String) =
    Seq("connections",
      s"symboldb ($instance)",
      name)

  // URL-encodes the symbol id so that it is safe to use as a file name
  def symbolIdToFilename(id: String) =
    URLEncoder.encode(id, "UTF-8")

  /**
   * Inverse of symbolIdToFilename.
   */
  def filenameToSymbolId(encoded: String) = URLDecoder.decode(encoded, "UTF-8")
}
