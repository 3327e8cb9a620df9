/*
 * Holds free-text descriptions keyed first by user and then by account, as an immutable value.
 * Reads and writes go through the Utils nested-map helpers. Each setter or remover returns a new
 * AccountDescriptionData and leaves the receiver unchanged, so callers must keep the returned
 * instance.
 */
package eu.milaren.backoffice.api.model

import eu.milaren.backoffice.api.impl.Utils.{mmapAdd, mmapGet, mmapRemove}

trait AccountDescriptionData {
  def descriptionFor(user: String, account: String): Option[String]

  def descriptionsFor(user: String): Map[String, String]

  def setDescriptionFor(user: String, account: String, description: String): AccountDescriptionData

  def removeDescriptionFor(user: String, account: String): AccountDescriptionData
}

object AccountDescriptionData {
  /**
   * One shared val can serve every caller because Impl holds only an immutable map.
   */
  val empty: AccountDescriptionData = Impl(Map.empty)

  private case class Impl(descriptions: Map[String, Map[String, String]]) extends AccountDescriptionData {
    override def descriptionFor(user: String, account: String): Option[String] =
      mmapGet(descriptions, user, account)

    override def descriptionsFor(user: String): Map[String, String] =
      // A user with no entry yields an empty map rather than None, so callers cannot tell an
      // unknown user from one without descriptions.
      descriptions.getOrElse(user, Map.empty)

    override def setDescriptionFor(user: String, account: String, description: String): AccountDescriptionData =
      Impl(mmapAdd(descriptions, user, account, description))

    override def removeDescriptionFor(user: String, account: String): AccountDescriptionData =
      Impl(mmapRemove(descriptions, user, account))
  }
}
