/*
 * Keeps instrument permissions as an immutable value and answers, per user, account and symbol,
 * the feed level, the trading level and the set of visible symbols. Every modifier returns a
 * copied Impl, so callers must keep the returned value; the receiver never changes. Queries first
 * swap an option symbol for its option group id through OptionGroupRepository. They then resolve
 * from the most specific source down: an explicit symbol entry, the owner's assigned permission
 * set, path entries matched along InstrumentTree.pathsToRoot of the symbol's default path, and
 * finally the symbol's default flags. Path entries only reach symbols whose default is public, and
 * the tree is kept in step with the defaults so visibility can list the instruments under a path.
 */
package eu.milaren.backoffice.api.model.permissions

import com.google.common.collect.{Interner, Interners}
import eu.milaren.backoffice.api.impl.{InstrumentTree, Utils}
import eu.milaren.backoffice.api.model.InstrumentGroup.OptionGroupRepository
import eu.milaren.backoffice.api.model.permissions.InstrumentPermissionData._

import scala.collection.immutable.{SortedMap, TreeMap}
import scala.collection.mutable

/**
 * Read methods take user, account and symbol ids; every set or remove method returns the updated
 * permission data rather than mutating, so a discarded result loses the change.
 */
trait InstrumentPermissionData {
  /**
   * Resolved at option group level when the symbol belongs to one; View needs canView from the
   * user's resolved permissions, and no account is involved.
   */
  def feedPermissionFor(user: String,
                        symbol: String): FeedPermissionLevel

  /**
   * Both layers must allow trading: the user's resolved canTrade gates it, then the account's
   * level (None, Trade or Short) is the answer.
   */
  def tradingPermissionFor(user: String,
                           account: String,
                           symbol: String): TradingPermissionLevel

  /**
   * Returns individual option symbols rather than option group ids, because any group id found
   * visible is expanded into its options.
   */
  def visibleSymbols(user: String): Set[String]

  def setDefaultPermissions(symbol: String,
                            path: Path,
                            public: Boolean,
                            canView: Boolean,
                            canTrade: Boolean,
                            shortEnabled: Boolean): InstrumentPermissionData

  def removeDefaultPermissions(symbol: String,
                               path: Path): InstrumentPermissionData

  def setAccountSymbolPermission(account: String,
                                 symbol: String,
                                 canTrade: Boolean,
                                 shortEnabled: Boolean): InstrumentPermissionData

  def removeAccountSymbolPermission(account: String,
                                    symbol: String): InstrumentPermissionData

  def setAccountPathPermission(account: String,
                               path: Path,
                               canTrade: Boolean,
                               forceShortEnabled: Boolean): InstrumentPermissionData

  def removeAccountPathPermission(account: String,
                                  path: Path): InstrumentPermissionData

  def setUserSymbolPermission(user: String,
                              symbol: String,
                              canView: Boolean,
                              canTrade: Boolean): InstrumentPermissionData

  def removeUserSymbolPermission(user: String,
                                 symbol: String): InstrumentPermissionData

  def setUserPathPermission(user: String,
                            path: Path,
                            canView: Boolean,
                            canTrade: Boolean): InstrumentPermissionData

  def removeUserPathPermission(user: String,
                               path: Path): InstrumentPermissionData

  def setSymbolPermissionSetEntry(id: Int,
                                  symbol: String,
                                  canView: Boolean,
                                  canTrade: Boolean,
                                  shortEnabled: Boolean): InstrumentPermissionData

  def setPathPermissionSetEntry(id: Int,
                                path: Path,
                                canView: Boolean,
                                canTrade: Boolean,
                                shortEnabled: Boolean): InstrumentPermissionData

  def setUserPermissionSet(user: String, id: Int): InstrumentPermissionData

  def removeUserPermissionSet(user: String): InstrumentPermissionData

  def setAccountPermissionSet(account: String, id: Int): InstrumentPermissionData

  def removeAccountPermissionSet(account: String): InstrumentPermissionData

  def removeSymbolFromPermissionSet(id: Int, symbol: String): InstrumentPermissionData

  def removePathFromPermissionSet(id: Int, path: Path): InstrumentPermissionData

}

/**
 * Holds the private permission model and Impl; create is the way to obtain an empty instance from
 * outside this object.
 */
object InstrumentPermissionData {
  /**
   * A location in the instrument tree as a sequence of names; wherever order matters, paths are
   * compared with InstrumentTree.prefixOrdering.
   */
  type Path = Vector[String]

  /**
   * Used implicitly when sorting permission set paths and as the ordering of each user's TreeMap
   * of path entries, so internalVisibleSymbols applies path entries in this order.
   */
  private implicit val prefixOrdering: Ordering[Path] = InstrumentTree.prefixOrdering
  /**
   * Equal default entries are meant to share one instance; a weak interner lets an entry be
   * collected once nothing refers to it.
   */
  private implicit val defaultInterner: Interner[DefaultInstrumentEntry] = Interners.newWeakInterner[DefaultInstrumentEntry]()

  /**
   * Per-symbol default: path records where the symbol sits in the tree and is where path lookup
   * starts, and public decides whether path entries may override the flags.
   */
  private case class DefaultInstrumentEntry(
    path: Path,

    /**
      * If false then path permissions don't apply to this instrument
      */
    public: Boolean,

    /**
      * Global canView flag
      */
    canView: Boolean,

    /**
      * Global canTrade flag
      */
    canTrade: Boolean,

    /**
      * Global shortEnabled flag
      */
    shortEnabled: Boolean
  ) {
    /**
     * shortEnabled counts only together with canTrade: (true, true) gives Short, (true, false)
     * gives Trade, and canTrade false always gives None.
     */
    def tradingPermission: TradingPermissionLevel = {
      if (canTrade && shortEnabled)
        TradingPermissionLevel.Short
      else if (canTrade)
        TradingPermissionLevel.Trade
      else
        TradingPermissionLevel.None
    }
  }

  /**
   * Two booleans allow only four distinct UserPermissions values, so a strong interner stays
   * small.
   */
  private implicit val userPermissionInterner: Interner[UserPermissions] = Interners.newStrongInterner[UserPermissions]()

  private case class UserPermissions(canView: Boolean,
                                     canTrade: Boolean) {
    /**
     * canTrade plays no part here; feed access depends on canView alone.
     */
    def feedPermission: FeedPermissionLevel = {
      if (canView)
        FeedPermissionLevel.View
      else
        FeedPermissionLevel.None
    }
  }

  private object UserPermissions {
    /**
     * Result when a symbol has no explicit entry, no set entry and no default: neither view nor
     * trade.
     */
    val empty: UserPermissions = Utils.intern(UserPermissions(canView = false, canTrade = false))
  }

  /**
   * Three booleans give at most eight distinct entries, so holding them strongly costs little.
   */
  private implicit val permissionSetEntryInterner: Interner[PermissionSetEntry] = Interners.newStrongInterner[PermissionSetEntry]()

  /**
   * One entry of a permission set; the same entry serves user resolution (view, trade) and account
   * resolution (trade, short).
   */
  private case class PermissionSetEntry(canView: Boolean,
                                        canTrade: Boolean,
                                        shortEnabled: Boolean) {
    /**
     * Converts with whichever PermissionSetEntry => T is supplied; pathPermission passes its
     * converter explicitly so set entries match the value type of the owner's path map.
     */
    def castTo[T](implicit converter: PermissionSetEntry => T): T = converter(this)
  }

  /**
   * Chosen for user lookups where T is UserPermissions; shortEnabled is dropped because user
   * permissions carry only view and trade.
   */
  private implicit val toUserPermission: PermissionSetEntry => UserPermissions =
    p => UserPermissions(p.canView, p.canTrade)

  /**
   * Chosen for account lookups where T is TradingPermissionLevel; canView is ignored. Example:
   * canTrade true with shortEnabled false gives Trade.
   */
  private implicit val toTradePermission: PermissionSetEntry => TradingPermissionLevel = p => {
    if (p.canTrade && p.shortEnabled)
      TradingPermissionLevel.Short
    else if (p.canTrade)
      TradingPermissionLevel.Trade
    else
      TradingPermissionLevel.None
  }

  /**
   * A bundle stored under an integer id in permissionsSet; users and accounts point to it by id,
   * and its symbol entries are checked before its path entries in the single-symbol lookups.
   */
  private case class PermissionSet(symbolPermissions: Map[String, PermissionSetEntry],
                                   pathPermissions: Map[Path, PermissionSetEntry])

  /**
    * InstrumentPermissions holds current permissions for instruments.
    * It's functional and immutable and it's modifiers return new instances with performed changes
    *
    * It holds these types of data:
    * 1) Default permissions for instruments defined by symbol or path in instruments tree.
    * This permissions applies unless overridden by more specific permission.
    * 2) User permissions. Defines if user can view symbol data and trade it (doesn't include account restrictions)
    * 3) Account permissions. Defines if account can trade this instrument.
    * 4) Permission sets, which can be assigned to users and accounts.
    */
  private case class Impl(defaults: Map[String, DefaultInstrumentEntry],
                          defaultVisibleInstruments: Set[String],
                          tree: InstrumentTree,
                          userSymbolPermissions: Map[String, Map[String, UserPermissions]],
                          accountSymbolPermissions: Map[String, Map[String, TradingPermissionLevel]],
                          userPathPermissions: Map[String, SortedMap[Path, UserPermissions]],
                          accountPathPermissions: Map[String, Map[Path, TradingPermissionLevel]],
                          permissionsSet: Map[Int, PermissionSet],
                          userToPermissionsSet: Map[String, Int],
                          accountToPermissionsSet: Map[String, Int],
                          optionGroupRepository: OptionGroupRepository
                         ) extends InstrumentPermissionData {

    /**
     * Returns the first entry found along pathsToRoot of the symbol's default path, or None when
     * the symbol is not public or no path matches. collectFirst tries each path as a key in turn,
     * which works because a Map is a partial function.
     */
    private def pathPermission[T](ownerPathPermissions: Map[String, Map[Path, T]],
                                  ownerToPermissionsSet: Map[String, Int],
                                  owner: String,
                                  defaults: DefaultInstrumentEntry)
                                 (implicit converter: PermissionSetEntry => T): Option[T] = {
      // Non-public symbols ignore all path entries, so callers fall back to the default flags.
      if (!defaults.public) {
        None
      } else {
        val paths = InstrumentTree.pathsToRoot(defaults.path)

        // An assigned id with no stored set contributes no entries rather than failing.
        def setPathPermissions(setId: Int): Map[Path, T] =
          permissionsSet.get(setId)
            .map(_.pathPermissions.map { case (path, entry) => path -> entry.castTo[T](converter) })
            .getOrElse(Map.empty)

        (ownerPathPermissions.get(owner), ownerToPermissionsSet.get(owner)) match {
          case (Some(ownerPerms), Some(setId)) =>
            // Own entries replace the set's entries on the same path. Example: the set has A -> no
            // trade and the owner has A -> trade, so the merged map gives trade for A.
            paths.collectFirst(setPathPermissions(setId) ++ ownerPerms)

          case (Some(ownerPerms), None) =>
            paths.collectFirst(ownerPerms)

          case (None, Some(setId)) =>
            paths.collectFirst(setPathPermissions(setId))

          // With neither own path entries nor a set, the caller uses the default flags.
          case (None, None) => None
        }
      }
    }

    /**
     * Resolution order: the user's explicit symbol entry, then the symbol entry in the user's
     * permission set, then the symbol default, which a path entry may override for a public
     * symbol, and finally UserPermissions.empty when no default exists. Only the first source
     * found is used; later sources are not merged in.
     */
    private def userPermissions(user: String, symbol: String): UserPermissions =
      Utils.mmapGet(userSymbolPermissions, user, symbol)
        .getOrElse(userToPermissionsSet.get(user)
        .flatMap(key => permissionsSet.get(key))
        .flatMap(permissionSet => permissionSet.symbolPermissions.get(symbol))
        .map(permission => UserPermissions(permission.canView, permission.canTrade))
        .getOrElse(defaults.get(symbol)
          .map(defaultEntry => {
            // Path entries take effect only through pathPermission, which already yields None for
            // non-public symbols.
            pathPermission(userPathPermissions, userToPermissionsSet, user, defaultEntry)
              .getOrElse(UserPermissions(defaultEntry.canView, defaultEntry.canTrade))
          })
          .getOrElse(UserPermissions.empty)))

    /**
     * Same order as userPermissions but yields a trading level. Explicit account symbol entries
     * are returned as stored, while set and path results may be raised to Short by the symbol
     * default.
     */
    private def accountPermissions(account: String, symbol: String): TradingPermissionLevel = {
      Utils.mmapGet(accountSymbolPermissions, account, symbol)
        .getOrElse(accountToPermissionsSet.get(account)
          .flatMap(key => permissionsSet.get(key))
          .flatMap(permissionSet => permissionSet.symbolPermissions.get(symbol))
          .map { permission =>
            // A set entry that allows trading is raised to Short when the symbol default enables
            // shorting. Example: set canTrade true and shortEnabled false, with default
            // shortEnabled true, gives Short; with canTrade false the result stays None.
            val defaultShortEnabled = defaults.get(symbol).exists(_.shortEnabled)
            val shortEnabled = if (permission.canTrade && defaultShortEnabled) true else permission.shortEnabled
            tradingPermission(permission.canTrade, shortEnabled)
          }
          .getOrElse(defaults.get(symbol)
            .map(defaultEntry => {
              pathPermission(accountPathPermissions, accountToPermissionsSet, account, defaultEntry)
                .map {
                  // A path result of Trade becomes Short if the default allows shorting; None and
                  // Short pass through unchanged.
                  case TradingPermissionLevel.Trade if defaultEntry.shortEnabled => TradingPermissionLevel.Short
                  case p => p
                }
                .getOrElse(defaultEntry.tradingPermission)
            })
            .getOrElse(TradingPermissionLevel.None)))
    }

    /**
     * The user check comes first, so an account's Short level never applies for a user without
     * canTrade.
     */
    private def internalTradingPermissionFor(user: String,
                                             account: String,
                                             symbol: String): TradingPermissionLevel = {
      if (userPermissions(user, symbol).canTrade)
        accountPermissions(account, symbol)
      else
        TradingPermissionLevel.None
    }

    /**
     * Builds the visible set in layers, each later layer adding or removing symbols over the
     * earlier ones: default canView, set path entries, set symbol entries, the user's own path
     * entries, then the user's explicit symbol entries. Unlike userPermissions, every matching
     * path entry is applied, not just the first.
     */
    private def internalVisibleSymbols(user: String): Set[String] = {
      val pathPermissions = userPathPermissions.getOrElse(user, SortedMap.empty[Path, UserPermissions])
      val explicitPermissions = userSymbolPermissions.getOrElse(user, Map.empty)
      // A user assigned to an id with no stored set counts here as having no set.
      val permissionSet = userToPermissionsSet.get(user).flatMap(key => permissionsSet.get(key))

      // without user-specific permissions the default visible instruments apply unchanged
      if (pathPermissions.isEmpty && explicitPermissions.isEmpty && permissionSet.isEmpty) {
        // setDefaultPermissions and removeDefaultPermissions keep defaultVisibleInstruments equal
        // to the canView defaults rebuilt below, so it serves as the ready result.
        defaultVisibleInstruments
      } else {
        val result = mutable.Set.empty[String]

        // Rebuilds the canView defaults into a mutable set so the later layers can add and remove.
        defaults.foreach { case (instrument, entry) =>
          if (entry.canView) {
            result += instrument
          }
        }

        permissionSet.foreach(set => {
          // Walked in prefixOrdering, like the user's paths below, so a nested path decides over a
          // broader one.
          set.pathPermissions.toSeq.sortBy(_._1).foreach { case (path, permission) =>
            tree.instrumentsAt(path).foreach(instrument => {
              // Path entries skip symbols whose default is non-public or missing, matching the
              // rule in pathPermission.
              if (defaults.get(instrument).exists(_.public)) {
                if (permission.canView) {
                  result += instrument
                } else {
                  result -= instrument
                }
              }
            })
          }

          // Symbol entries apply whatever the public flag, so they can show or hide any symbol.
          set.symbolPermissions.foreach { case (symbol, permission) =>
            if (permission.canView) {
              result += symbol
            } else {
              result -= symbol
            }
          }
        })

        // The user's TreeMap iterates in prefixOrdering, so these entries apply in the same order
        // as the set's sorted paths and override them.
        pathPermissions.foreach { case (path, permission) =>
          tree.instrumentsAt(path).foreach(instrument => {
            if (defaults.get(instrument).exists(_.public)) {
              if (permission.canView) {
                result += instrument
              } else {
                result -= instrument
              }
            }
          })
        }
        // Explicit entries come last and so decide over every path and set entry.
        explicitPermissions.foreach { case (instrument, permission) =>
          if (permission.canView) {
            result += instrument
          } else {
            result -= instrument
          }
        }

        result.toSet
      }
    }

    override def feedPermissionFor(user: String, symbol: String): FeedPermissionLevel =
      // Options are permissioned through their group id; a symbol with no group id is looked up
      // directly.
      optionGroupRepository.getId(symbol) match {
        case Some(optionGroupId) => userPermissions(user, optionGroupId).feedPermission
        case None => userPermissions(user, symbol).feedPermission
      }

    override def tradingPermissionFor(user: String,
                                      account: String,
                                      symbol: String): TradingPermissionLevel =
      optionGroupRepository.getId(symbol) match {
        case Some(optionGroupId) => internalTradingPermissionFor(user, account, optionGroupId)
        case None => internalTradingPermissionFor(user, account, symbol)
      }

    override def visibleSymbols(user: String): Set[String] =
      // Example: if group id G is visible and maps to options O1 and O2, the result holds O1 and
      // O2 instead of G.
      internalVisibleSymbols(user).flatMap { symbol =>
        if (optionGroupRepository.isOptionGroupId(symbol))
          optionGroupRepository.getOptionIds(symbol)
        else
          Set(symbol)
      }

    /**
     * Replaces any previous default for the symbol and keeps defaultVisibleInstruments consistent
     * with canView. It also moves the symbol in the tree to the given path so that path
     * permissions reach it there only.
     */
    override def setDefaultPermissions(symbol: String,
                                       path: Path,
                                       public: Boolean,
                                       canView: Boolean,
                                       canTrade: Boolean,
                                       shortEnabled: Boolean): InstrumentPermissionData = {
      copy(
        defaults = defaults.updated(
          symbol, Utils.intern(DefaultInstrumentEntry(path, public, canView, canTrade, shortEnabled))),
        defaultVisibleInstruments =
          if (canView)
            defaultVisibleInstruments + symbol
          else
            defaultVisibleInstruments - symbol,
        tree = defaults.get(symbol).fold(tree)(old => tree.removeInstrument(old.path, symbol)).addInstrument(path, symbol)
      )
    }

    /**
     * The tree entry is removed at the given path, not the stored one, so callers pass the path
     * the symbol was set with; user, account and set entries for the symbol remain.
     */
    override def removeDefaultPermissions(symbol: String,
                                          path: Path): InstrumentPermissionData =
      copy(
        defaults = defaults - symbol,
        defaultVisibleInstruments = defaultVisibleInstruments - symbol,
        tree = tree.removeInstrument(path, symbol)
      )

    /**
     * Takes precedence over the user's set and the defaults in userPermissions, and is applied
     * last in visibleSymbols.
     */
    override def setUserSymbolPermission(user: String,
                                         symbol: String,
                                         canView: Boolean,
                                         canTrade: Boolean): InstrumentPermissionData =
      copy(userSymbolPermissions = Utils.mmapAdd(
        userSymbolPermissions,
        user,
        symbol,
        Utils.intern(UserPermissions(canView, canTrade))))

    /**
     * Afterwards the user's set entry or the default decides again.
     */
    override def removeUserSymbolPermission(user: String,
                                            symbol: String): InstrumentPermissionData =
      copy(userSymbolPermissions = Utils.mmapRemove(userSymbolPermissions, user, symbol))

    /**
     * Same mapping as DefaultInstrumentEntry.tradingPermission and toTradePermission.
     */
    private def tradingPermission(canTrade: Boolean, shortEnabled: Boolean) =
      if (canTrade && shortEnabled) {
        TradingPermissionLevel.Short
      } else if (canTrade) {
        TradingPermissionLevel.Trade
      } else {
        TradingPermissionLevel.None
      }

    /**
     * accountPermissions returns the stored level as is, without the default shortEnabled upgrade
     * that set and path results get.
     */
    override def setAccountSymbolPermission(account: String,
                                            symbol: String,
                                            canTrade: Boolean,
                                            shortEnabled: Boolean): InstrumentPermissionData =
      copy(accountSymbolPermissions = Utils.mmapAdd(
        accountSymbolPermissions,
        account,
        symbol,
        tradingPermission(canTrade, shortEnabled)))

    override def removeAccountSymbolPermission(account: String,
                                               symbol: String): InstrumentPermissionData =
      copy(accountSymbolPermissions = Utils.mmapRemove(accountSymbolPermissions, account, symbol))

    /**
     * A stored Trade is still raised to Short at query time when the symbol default enables
     * shorting, so forceShortEnabled false cannot block shorting there; true stores Short
     * outright.
     */
    override def setAccountPathPermission(account: String,
                                          path: Path,
                                          canTrade: Boolean,
                                          forceShortEnabled: Boolean): InstrumentPermissionData =
      copy(accountPathPermissions = Utils.mmapAdd(
        accountPathPermissions,
        account,
        path,
        tradingPermission(canTrade, forceShortEnabled)))

    override def removeAccountPathPermission(account: String,
                                             path: Path): InstrumentPermissionData =
      copy(accountPathPermissions = Utils.mmapRemove(accountPathPermissions, account, path))

    /**
     * A new inner map is a TreeMap with prefixOrdering, so internalVisibleSymbols walks each
     * user's paths in that order.
     */
    override def setUserPathPermission(user: String,
                                       path: Path,
                                       canView: Boolean,
                                       canTrade: Boolean): InstrumentPermissionData = {
      val newInner = userPathPermissions
        .getOrElse(user, TreeMap.empty[Path, UserPermissions](prefixOrdering))
        .updated(path, Utils.intern(UserPermissions(canView, canTrade)))
      copy(userPathPermissions = userPathPermissions.updated(user, newInner))
    }

    override def removeUserPathPermission(user: String,
                                          path: Path): InstrumentPermissionData = {
      val newInner = userPathPermissions
        .getOrElse(user, TreeMap.empty[Path, UserPermissions](prefixOrdering))
        .-(path)
      // An emptied inner map is dropped; for a user with no entries the result equals the original
      // map.
      val newPermissions = if (newInner.isEmpty)
        userPathPermissions - user
      else
        userPathPermissions.updated(user, newInner)

      copy(userPathPermissions = newPermissions)
    }

    /**
     * When the id is unknown, the set is created with this single symbol entry, so sets need no
     * separate creation step.
     */
    override def setSymbolPermissionSetEntry(id: Int,
                                             symbol: String,
                                             canView: Boolean,
                                             canTrade: Boolean,
                                             shortEnabled: Boolean): InstrumentPermissionData = {
      permissionsSet.get(id) match {
        case Some(set) =>
          val updatedSet = set.copy(
            symbolPermissions = set.symbolPermissions.updated(
              symbol,
              Utils.intern(PermissionSetEntry(canView, canTrade, shortEnabled)))
          )
          copy(permissionsSet = permissionsSet.updated(id, updatedSet))

        case None =>
          val updatedSet = PermissionSet(
            symbolPermissions = Map(
              symbol -> Utils.intern(PermissionSetEntry(canView, canTrade, shortEnabled))
            ),
            pathPermissions = Map.empty
          )
          copy(permissionsSet = permissionsSet.updated(id, updatedSet))
      }
    }

    /**
     * A set's path entries are merged with an owner's own path entries in pathPermission, and the
     * owner's entries win on the same path.
     */
    override def setPathPermissionSetEntry(id: Int,
                                           path: Path,
                                           canView: Boolean,
                                           canTrade: Boolean,
                                           shortEnabled: Boolean): InstrumentPermissionData = {
      permissionsSet.get(id) match {
        case Some(set) =>
          val updatedSet = set.copy(
            pathPermissions = set.pathPermissions.updated(
              path,
              Utils.intern(PermissionSetEntry(canView, canTrade, shortEnabled)))
          )
          copy(permissionsSet = permissionsSet.updated(id, updatedSet))

        case None =>
          val updatedSet = PermissionSet(
            symbolPermissions = Map.empty,
            pathPermissions = Map(
              path -> Utils.intern(PermissionSetEntry(canView, canTrade, shortEnabled))
            )
          )
          copy(permissionsSet = permissionsSet.updated(id, updatedSet))
      }
    }

    /**
     * The id is not checked; an id with no set resolves as no set until an entry is written under
     * it.
     */
    override def setUserPermissionSet(user: String, id: Int): InstrumentPermissionData =
      copy(userToPermissionsSet = userToPermissionsSet.updated(user, id))

    override def removeUserPermissionSet(user: String): InstrumentPermissionData =
      copy(userToPermissionsSet = userToPermissionsSet - user)

    override def setAccountPermissionSet(account: String, id: Int): InstrumentPermissionData =
      copy(accountToPermissionsSet = accountToPermissionsSet.updated(account, id))

    override def removeAccountPermissionSet(account: String): InstrumentPermissionData =
      copy(accountToPermissionsSet = accountToPermissionsSet - account)

    /**
     * An unknown id leaves the data unchanged, and a set emptied of all entries stays under its
     * id.
     */
    override def removeSymbolFromPermissionSet(id: Int, symbol: String): InstrumentPermissionData = {
      permissionsSet.get(id) match {
        case Some(set) =>
          val updatedSet = set.copy(
            symbolPermissions = set.symbolPermissions.-(symbol)
          )
          copy(permissionsSet = permissionsSet.updated(id, updatedSet))

        case None =>
          this
      }
    }

    override def removePathFromPermissionSet(id: Int, path: Path): InstrumentPermissionData = {
      permissionsSet.get(id) match {
        case Some(set) =>
          val updatedSet = set.copy(
            pathPermissions = set.pathPermissions.-(path)
          )
          copy(permissionsSet = permissionsSet.updated(id, updatedSet))

        case None =>
          this
      }
    }
  }

  // ---- BUILDER ----

  def create(optionGroupRepository: OptionGroupRepository): InstrumentPermissionData =
    // Starts with no defaults, no visible instruments, the root tree and no user, account or set
    // data, so every query yields None or an empty set until defaults are set.
    Impl(Map.empty, Set.empty, InstrumentTree.root, Map.empty, Map.empty, Map.empty, Map.empty, Map.empty, Map.empty, Map.empty, optionGroupRepository)
}
