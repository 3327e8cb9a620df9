package com.velnelio.commons.utils.helpers

import java.net.{URI, URLEncoder}

object URLHelpers {
  /**
   * `base` with each segment appended as one percent-encoded path segment.
   */
  def join(base: URI, segments: String*): URI =
    join(base.toString, segments: _*)

  def join(base: String, segments: String*): URI =
    new URI(segments.map(s => URLEncoder.encode(s, "UTF-8").replace("+", "%20")).mkString(base.stripSuffix("/") + "/", "/", ""))
}
