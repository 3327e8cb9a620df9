/*
 * Tracks a signed quantity as separate positive and negative parts, routing each amount by its own
 * sign, so zero goes to the positive side.
 */
package eu.milaren.backoffice.api.model.risk

object Position {

  def apply(v: BigDecimal): Position = {
    if (v.signum < 0)
      Position(positive = 0, negative = v)
    else
      Position(positive = v, negative = 0)
  }

}

case class Position(positive: BigDecimal, negative: BigDecimal) {

  def remove(v: BigDecimal): Position = {
    if (v.signum < 0)
      // For example, negative -5 with -2 removed becomes -3.
      copy(negative = negative - v)
    else
      copy(positive = positive - v)
  }

  def add(v: BigDecimal): Position = {
    if (v.signum < 0)
      copy(negative = negative + v)
    else
      copy(positive = positive + v)
  }

  /**
   * Net amount: positive 7 and negative -3 give 4.
   */
  def value: BigDecimal = positive + negative

  override def toString(): String =
    s"Position(positive: ${positive.bigDecimal.toPlainString}, negative: ${negative.bigDecimal.toPlainString})"

}
