package com.velnelio.commons.utils.text

import org.joda.time.ReadableInstant
import org.joda.time.format.ISODateTimeFormat

object PrettyPrinting {
  private val timeFormat = ISODateTimeFormat.dateTime()

  /**
   * The readable form of a value: Option contents without "Some", times in ISO form, collections
   * and case classes with their parts printed the same way.
   */
  def prettyPrint(value: Any): String = value match {
    case null => "null"
    case None => "-"
    case Some(v) => prettyPrint(v)
    case p: PrettyPrintable => p.prettyPrint
    case instant: ReadableInstant => timeFormat.print(instant)
    case decimal: BigDecimal => decimal.bigDecimal.toPlainString
    case map: collection.Map[_, _] => map.map { case (k, v) => s"${prettyPrint(k)} -> ${prettyPrint(v)}" }.mkString("{", ", ", "}")
    case seq: Iterable[_] => seq.map(prettyPrint).mkString("[", ", ", "]")
    case product: Product if product.productArity > 0 =>
      product.productIterator.map(prettyPrint).mkString(s"${product.productPrefix}(", ", ", ")")
    case other => other.toString
  }

  implicit class PP(val sc: StringContext) extends AnyVal {
    def pp(args: Any*): String =
      sc.s(args.map(prettyPrint): _*)
  }
}
