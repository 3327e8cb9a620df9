package com.velnelio.commons.utils.text

/**
 * A value with its own readable form, which PrettyPrinting uses.
 */
trait PrettyPrintable {
  def prettyPrint: String
}
