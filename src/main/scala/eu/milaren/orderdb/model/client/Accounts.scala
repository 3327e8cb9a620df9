/*
 * Represents a choice of accounts, either an explicit set of names or All, and gives a factory
 * that can map an empty set to All.
 */
package eu.milaren.orderdb.model.client

import com.velnelio.commons.utils.text.PrettyPrintable

sealed trait Accounts
object Accounts {
  case class Specific(accounts: Set[String]) extends Accounts with PrettyPrintable {
    // Large sets are shown only by their size
    override def toString() = {
      // At 99 accounts the members are printed, and at 100 only the count is shown.
      if (accounts.size < 100)
        s"$productPrefix(accounts: $accounts)"
      else
        s"$productPrefix(<${accounts.size} accounts>)"
    }

    def prettyPrint = toString
  }

  case object All                            extends Accounts

  def apply(accounts: Set[String], emptyToAll: Boolean = false): Accounts = {
    (accounts.isEmpty, emptyToAll) match {
      // An empty set with the flag off stays an empty Specific, not All.
      case (true, true) => All
      case _            => Specific(accounts)
    }
  }
}
