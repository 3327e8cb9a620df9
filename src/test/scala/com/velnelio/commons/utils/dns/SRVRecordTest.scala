/*
 * Checks that sortedRecords puts the records in ascending priority and draws equal priorities by
 * weight. Over 200 draws, "heavy" must come before "light" more than 190 times.
 */
package com.velnelio.commons.utils.dns

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SRVRecordTest {
  @Test
  def recordsComeByPriorityThenDrawnByWeight(): Unit = {
    val records = Seq(SRVRecord("last", 3, 20, 0), SRVRecord("light", 2, 10, 1), SRVRecord("first", 1, 5, 0), SRVRecord("heavy", 2, 10, 1000))
    val draws = (1 to 200).map(_ => SRVRecord.sortedRecords(records.iterator, records.size).map(_.host))
    draws.foreach(draw => assertTrue(draw == Seq("first", "heavy", "light", "last") || draw == Seq("first", "light", "heavy", "last"), s"$draw"))
    assertTrue(draws.count(_(1) == "heavy") > 190, "the heavier record of a priority comes first by its weight")
  }
}
