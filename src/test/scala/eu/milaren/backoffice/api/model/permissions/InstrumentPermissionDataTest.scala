/*
 * Checks how instrument permission data resolves feed level, trading level and visible symbols
 * from default flags, path grants, permission sets and symbol entries. Each test chains setters
 * and removals onto one shared fixture and queries the value each call returns, so no test sees
 * another's changes. Trading needs a grant for both the user and the account. The user's nearest
 * path grant decides, a symbol entry overrides paths, and private instruments are reached only
 * through symbol entries.
 */
package eu.milaren.backoffice.api.model.permissions

import eu.milaren.backoffice.api.model.InstrumentGroup.EmptyOptionGroupRepository
import eu.milaren.backoffice.api.model.permissions.TradingPermissionLevel.{None => NoTrade, Short, Trade}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InstrumentPermissionDataTest {
  /**
   * S is public and viewable by default but not tradable, with shorting allowed. P is private with
   * every flag off. Bob may trade under STOCK but only view under STOCK/US, and account A may
   * trade under STOCK.
   */
  private val stocks = InstrumentPermissionData.create(EmptyOptionGroupRepository)
    .setDefaultPermissions("S", Vector("STOCK", "US"), public = true, canView = true, canTrade = false, shortEnabled = true)
    .setDefaultPermissions("P", Vector("STOCK", "US"), public = false, canView = false, canTrade = false, shortEnabled = false)
    .setUserPathPermission("bob", Vector("STOCK"), canView = true, canTrade = true)
    .setUserPathPermission("bob", Vector("STOCK", "US"), canView = true, canTrade = false)
    .setAccountPathPermission("A", Vector("STOCK"), canTrade = true, forceShortEnabled = false)

  @Test def pathsDecideUnlessASymbolEntryOrAPrivateDefaultDoes(): Unit = {
    // the nearest path wins; a Trade path grant becomes Short where the default allows shorting
    assertEquals(NoTrade, stocks.tradingPermissionFor("bob", "A", "S"))
    // Removing bob's STOCK/US entry leaves STOCK as his nearest path, so his trade grant now meets
    // account A's.
    val nearer = stocks.removeUserPathPermission("bob", Vector("STOCK", "US"))
    assertEquals(Short, nearer.tradingPermissionFor("bob", "A", "S"))
    // Both sides must grant trading: account B has no path grant to match bob's, and eve has no
    // user grant to match account A's.
    assertEquals(NoTrade, nearer.tradingPermissionFor("bob", "B", "S"))
    assertEquals(NoTrade, nearer.tradingPermissionFor("eve", "A", "S"))
    // a symbol entry beats the paths
    val symbol = nearer.setAccountSymbolPermission("A", "S", canTrade = true, shortEnabled = false)
    assertEquals(Trade, symbol.tradingPermissionFor("bob", "A", "S"))
    // a private instrument ignores paths: its own flags and symbol entries only
    assertEquals(FeedPermissionLevel.None, nearer.feedPermissionFor("bob", "P"))
    assertEquals(Set("S"), nearer.visibleSymbols("bob"))
    val shown = nearer.setUserSymbolPermission("bob", "P", canView = true, canTrade = false)
    assertEquals(Set("S", "P"), shown.visibleSymbols("bob"))
    assertEquals(FeedPermissionLevel.View, shown.feedPermissionFor("bob", "P"))
  }

  @Test def theNearestPathOfAPermissionSetDecidesVisibility(): Unit = {
    val set = stocks
      .setPathPermissionSetEntry(1, Vector("STOCK", "US"), canView = true, canTrade = false, shortEnabled = false)
      .setPathPermissionSetEntry(1, Vector("STOCK"), canView = false, canTrade = false, shortEnabled = false)
      .setUserPermissionSet("ann", 1)
    assertEquals(FeedPermissionLevel.View, set.feedPermissionFor("ann", "S"))
    assertEquals(Set("S"), set.visibleSymbols("ann"))
  }

  @Test def aMovedInstrumentLeavesItsOldPath(): Unit = {
    val hidden = stocks.setUserPathPermission("eve", Vector("STOCK"), canView = false, canTrade = false)
    assertEquals(Set.empty, hidden.visibleSymbols("eve"))
    val moved = hidden.setDefaultPermissions("S", Vector("BOND"), public = true, canView = true, canTrade = false, shortEnabled = true)
    assertEquals(Set("S"), moved.visibleSymbols("eve"))
  }
}
