/*
 * A sealed asset type whose cases each wrap one string (currency code, symbol id or option group
 * id) and return it as name.
 */
package eu.milaren.backoffice.api.model

sealed trait Asset extends Serializable {
  def name: String
}

object Asset extends Serializable {
  case class Currency(code: String) extends Asset {
    def name: String = code
  }
  case class Symbol(id: String) extends Asset {
    def name: String = id
  }
  case class OptionGroup(groupId: String) extends Asset {
    def name: String = groupId
  }
}
