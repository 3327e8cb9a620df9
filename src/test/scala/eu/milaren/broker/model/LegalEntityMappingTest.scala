/*
 * Checks that a legal-entity mapping parsed from HOCON finds the proxy data for a broker and
 * client entity pair, either directly or through a cross entity. It also checks that a missing key
 * fails with an error naming that key.
 */
package eu.milaren.broker.model

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class LegalEntityMappingTest {
  /**
   * Joins the entries into one HOCON list under mapping, for example mapping = [{...},{...}].
   */
  private def mapping(entries: String*) = LegalEntityMapping.fromConfig(ConfigFactory.parseString(entries.mkString("mapping = [", ",", "]")))

  private val plain = "{ client-entity = C1, broker-entity = B1, username = u1, account = a1, counterparty = cp1 }"
  private val crossToBroker =
    "{ client-entity = X, broker-entity = B1, username = ux, account = ax, counterparty = cpx, counter-username = cu, markup-account = ma }"
  private val clientToCross = "{ client-entity = C2, broker-entity = X, username = u2, account = a2, counterparty = cp2 }"
  private val sameEntity = "{ client-entity = B1, broker-entity = B1, username = u0, account = a0, counterparty = cp0 }"
  private val cross = "{ client-entity = C2, broker-entity = B1, cross-entity = X }"

  @Test def proxyLegalEntity(): Unit = {
    val m = mapping(plain, crossToBroker, clientToCross, sameEntity, cross)
    assertEquals(Some(LegalEntityInfo(LegalEntityData("u1", "a1", "cp1", None, None, None, None), None)), m.proxyLegalEntity("B1", "C1"))
    // C2 to B1 goes through cross entity X. The first data is the X-to-B1 entry and the second is
    // the C2-to-X entry.
    assertEquals(Some(LegalEntityInfo(LegalEntityData("ux", "ax", "cpx", Some("cu"), None, None, Some("ma")),
      Some(LegalEntityData("u2", "a2", "cp2", None, None, None, None)))), m.proxyLegalEntity("B1", "C2"))
    // An entry whose client and broker entity are equal still yields None, as does the reverse
    // pair, which has no entry.
    assertEquals(None, m.proxyLegalEntity("B1", "B1"))
    assertEquals(None, m.proxyLegalEntity("C1", "B1"))
  }

  @Test def missingKeyIsNamed(): Unit = {
    val e = assertThrows(classOf[ConfigException.Missing], () => mapping("{ client-entity = C1, broker-entity = B1, username = u1, counterparty = cp1 }"))
    assertTrue(e.getMessage.contains("account"), e.getMessage)
  }
}
