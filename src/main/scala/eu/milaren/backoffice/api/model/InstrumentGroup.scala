/*
 * Tracks which symbol ids belong to which option group id, both as a forward mapping from id to
 * group and as a reverse index from group to its ids. OptionGroupData.update applies a batch of
 * creations, updates and removals and returns a new value. SimpleOptionGroupRepository holds the
 * latest value in a volatile field and answers lookups from it. EmptyOptionGroupRepository answers
 * every query as if no groups exist.
 */
package eu.milaren.backoffice.api.model

object InstrumentGroup {
  case class OptionGroupData(mapping: Map[String, String], groups: Map[String, Set[String]]) {
    private def resolveOptionGroups(snapshot: Map[String, WithOptionGroupId],
                                    initial: Map[String, Set[String]]): Map[String, Set[String]] =
      // Adds each id to its group's set, creating the set on first use; entries without a group
      // are skipped.
      snapshot.foldLeft(initial) {
        case (result, (id, data)) =>
          data.optionGroupId match {
            case Some(optionGroupId) =>
              result +
                (optionGroupId -> (result.getOrElse(optionGroupId, Set.empty) + id))
            case None => result
          }
      }

    private def resolveMapping(snapshot: Map[String, WithOptionGroupId],
                               initial: Map[String, String]): Map[String, String] =
      snapshot.foldLeft(initial) {
        case (result, (id, data)) =>
          data.optionGroupId match {
            case Some(optionGroupId) =>
              result + (id -> optionGroupId)
            case None => result
          }
      }

    /**
     * Strips removed ids from every group and drops groups left empty, so isOptionGroupId turns
     * false once a group's last member goes.
     */
    private def removeOptions(groups: Map[String, Set[String]], removed: Set[String]) =
      groups.foldLeft(Map.empty[String, Set[String]]) {
        case (result, (optionGroupId, options)) =>
          val newOptions = options -- removed
          if (newOptions.nonEmpty) result + (optionGroupId -> newOptions)
          else result
      }

    def update[T <: WithOptionGroupId](
      created: Map[String, T],
      updated: Map[String, T],
      removed: Set[String]
    ): OptionGroupData = {
      // Updated entries are handled as a removal followed by a re-creation, so an id whose group
      // changed leaves its old group; for example, id a moving from group g to group h is first
      // removed from g and then added to h.
      val effectiveCreated = created ++ updated
      val effectiveRemoved = updated.keySet ++ removed
      OptionGroupData(
        resolveMapping(effectiveCreated, mapping -- effectiveRemoved),
        resolveOptionGroups(effectiveCreated, removeOptions(groups, effectiveRemoved))
      )
    }
  }

  trait OptionGroupRepository extends Serializable {
    def isOptionGroupId(optionGroupId: String): Boolean
    def getId(symbolId: String): Option[String]
    def getOptionIds(optionGroupId: String): Set[String]
    def getOptionGroupAsset(asset: Asset): Option[Asset]
  }

  val EmptyOptionGroupRepository: OptionGroupRepository = new OptionGroupRepository {
    override def isOptionGroupId(optionGroupId: String): Boolean  = false
    override def getOptionIds(optionGroupId: String): Set[String] = Set.empty
    override def getOptionGroupAsset(asset: Asset): Option[Asset] = None
    override def getId(symbolId: String): Option[String]          = None
  }

  trait WithOptionGroupId {
    def optionGroupId: Option[String]
  }

  class SimpleOptionGroupRepository[T <: WithOptionGroupId] extends OptionGroupRepository {
    @volatile private var data = OptionGroupData(Map.empty, Map.empty)

    def update(created: Map[String, T], updated: Map[String, T], removed: Set[String]): Unit = {
      // Replaces the whole snapshot in one assignment, so a single read sees either the old data
      // or the new data.
      data = data.update(created, updated, removed)
    }

    override def isOptionGroupId(optionGroupId: String): Boolean = data.groups.contains(optionGroupId)

    override def getOptionGroupAsset(asset: Asset): Option[Asset] =
      getId(asset.name).map(Asset.OptionGroup)

    override def getId(symbolId: String): Option[String] = data.mapping.get(symbolId)

    override def getOptionIds(optionGroupId: String): Set[String] =
      data.groups.getOrElse(optionGroupId, Set.empty)
  }
}
