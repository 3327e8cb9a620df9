package com.velnelio.commons.utils.dns

import java.util.Hashtable
import java.util.concurrent.{ThreadLocalRandom, TimeUnit}
import javax.naming.Context
import javax.naming.directory.InitialDirContext

import com.google.common.cache._

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.math.Ordering

object SRVRecord {
  /** Pattern with capture groups for priority, weight, port, target (in this
    * order)
    */
  private[this] val Regex = "^(\\d+) (\\d+) (\\d+) (.+)\\.$".r
  
  private def parseRecord(from: String): Either[String, SRVRecord] = from match {
    // The target's trailing dot is not part of host.
    case Regex(priority, weight, port, host) =>
      Right(SRVRecord(host, port.toInt, priority.toInt, weight.toInt))
    case _ => Left("Invalid record: " + from)
  }
  
  private def parseRecords(dnsRecords: Iterator[String]): Either[String, Seq[SRVRecord]] = {
    val parsed = dnsRecords.map(parseRecord).toVector
    val failures = parsed.flatMap(_.left.toSeq)
    // A single malformed record fails the whole lookup.
    if (failures.nonEmpty)
      Left(failures.mkString("; "))
    else
      Right(sortedRecords(parsed.iterator.map(_.right.get), parsed.size))
  }
  
  /** Create a randomized seq from the input records following the RFC2782
    * record selection algorithm.
    */
  private[dns] def sortedRecords(records: Iterator[SRVRecord], sizeHint: Int): Seq[SRVRecord] = {
    // Sort the records by the priority (ascending)
    val rs = new Array[SRVRecord](sizeHint)
    // sizeHint must equal the number of records, or the array is short or padded.
    records.copyToArray(rs)
    // Object sort is stable, so records of equal priority keep their input order.
    java.util.Arrays.sort(rs, Ordering.by((_: SRVRecord).priority))
    
    val random = ThreadLocalRandom.current()
    val result = new ArrayBuffer[SRVRecord]()
    
    def next(iStart: Int, iEnd: Int, segmentWeight: Int): Vector[SRVRecord] = {
      // Proceed to the next segment (of same priority)
      if (sizeHint == iStart) {
        result.toVector
      } else if (iEnd == iStart) {
        @tailrec
        def findSegmentEndAndWeight(i: Int, w: Int, priority: Int): (Int, Int) = {
          if (i == sizeHint || rs(i).priority != priority)
            (i, w)
          else
            findSegmentEndAndWeight(i+1, w+rs(i).weight, priority)
        }
        // Finds where the run of equal priority ends and the sum of its weights.
        val (end, w) = findSegmentEndAndWeight(iStart, 0, rs(iStart).priority)
        next(iStart, end, w)
      } else {
        // RFC2782 Steps 2. and 3.:
        val rnd = segmentWeight * random.nextDouble()
        
        @tailrec
        def nextIndex(i: Int, runningSum: Int): Int = {
          if (i >= iEnd)
            -1 // No record left in this segment
          else if (rs(i) == null)
            nextIndex(i+1, runningSum)
          else {
            val sum = runningSum + rs(i).weight
            // Example: weights 10 and 30, segmentWeight 40, rnd 25 gives sums 10 then 40, so the
            // second record is picked. With all weights zero, rnd is 0 and the first remaining
            // record is taken.
            if (sum >= rnd) i else nextIndex(i+1, sum)
          }
        }
        
        val i = nextIndex(iStart, 0)
        // Every record of this segment is taken, so continue with the segment starting at iEnd.
        if (i == -1) {
          next(iEnd, iEnd, 0)
        } else {
          val r = rs(i)
          // Marks the record as taken, so later draws in this segment skip it while segmentWeight
          // shrinks by its weight.
          rs(i) = null
          result += r
          next(iStart, iEnd, segmentWeight - r.weight)
        }
      }
    }
    
    // Start with empty segment (weight=0, iStart=0, iEnd=0)
    next(0, 0, 0)
  }
  
  private[this] val loader = new CacheLoader[String, Either[String, Seq[SRVRecord]]]() {
    // A new initial context is created for each load; any failure is
    // returned as a Left.
    def load(key: String): Either[String, Seq[SRVRecord]] = try {
      val env = new Hashtable[String, String]()
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory")
      env.put(Context.PROVIDER_URL, "dns:")
      
      val context = new InitialDirContext(env)
      try {
        val attribute = context.getAttributes(key, Array("SRV")).get("SRV")
        if (attribute == null)
          Left("No results found")
        else
          parseRecords(attribute.getAll().asScala.map(_.toString))
      } finally {
        context.close()
      }
    } catch {
      case e: Exception => Left(String.valueOf(e))
    }
  }
  
  /**
   * Failures are cached too, so a Left is returned for up to 10 seconds without a new lookup.
   */
  private[this] val cache = CacheBuilder.newBuilder().
    maximumSize(500).expireAfterWrite(10, TimeUnit.SECONDS).
    build(loader)
  
  /** Looks up the SRV records (a DNS lookup) for a service, protocol, and
    * address combination.
    */
  def resolve(address: String, service: String, proto: String): Either[String, Seq[SRVRecord]]
    = cache.get(s"_$service._$proto.$address")
}

case class SRVRecord(host: String, port: Int, priority: Int, weight: Int)
