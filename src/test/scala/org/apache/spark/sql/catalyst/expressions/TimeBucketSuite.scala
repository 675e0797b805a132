/*
 * Tests time_bucket evaluated on literals. It covers bucket starts for day-time and year-month
 * sizes, flooring for timestamps before the origin, how the session zone treats TIMESTAMP and
 * TIMESTAMP_NTZ inputs, and the type-check failures. Every expression goes through `timeBucket`,
 * which sets the zone and then runs the shared `checked`, so refused inputs surface as
 * DATATYPE_MISMATCH error classes.
 */
package org.apache.spark.sql.catalyst.expressions

import java.time.{Instant, LocalDateTime, ZoneId}
import java.time.temporal.ChronoUnit

import org.scalatest.funsuite.AnyFunSuite

import example.FunctionsExample.checked
import org.apache.spark.SparkException
import org.apache.spark.sql.types._

class TimeBucketSuite extends AnyFunSuite {
  private val utc = ZoneId.of("UTC")
  private val newYork = ZoneId.of("America/New_York")
  /**
   * One minute in microseconds, the unit of day-time interval literals.
   */
  private val minute = 60L * 1000 * 1000

  /**
   * Reads the text as a wall-clock time in `zone`, UTC unless another zone is given.
   */
  private def micros(ts: String, zone: ZoneId = utc): Long =
    ChronoUnit.MICROS.between(Instant.EPOCH, LocalDateTime.parse(ts).atZone(zone).toInstant)
  private def dt(m: Long) = Literal(m, DayTimeIntervalType(0, 3))
  private def ym(months: Int) = Literal(months, YearMonthIntervalType(0, 1))
  /**
   * Defaults to TIMESTAMP_NTZ, so a case uses TIMESTAMP only when it asks for it.
   */
  private def ts(s: String, t: DataType = TimestampNTZType, zone: ZoneId = utc) =
    Literal(micros(s, zone), t)

  /** Built as the program builds it: the zone set, then the input types checked. */
  private def timeBucket(size: Expression, t: Expression, origin: Expression, zone: ZoneId = utc) =
    checked(new TimeBucket(size, t, origin).withTimeZone(zone.getId))

  private def mismatch(size: Expression, t: Expression, origin: Expression) =
    // Gives the error class that `checked` raises for a refused expression.
    intercept[SparkException](timeBucket(size, t, origin)).errorClass

  test("time_bucket gives the start of the bucket that holds the timestamp") {
    val expr = timeBucket(dt(15 * minute), ts("2024-01-01T10:37:12", TimestampType),
      ts("2024-01-01T00:00:00", TimestampType))
    assert(expr.dataType == TimestampType)
    // 10:37:12 lies 637 minutes 12 seconds after the origin; that floors to 630 minutes, which is
    // 10:30:00.
    assert(expr.eval() == micros("2024-01-01T10:30:00"))
  }

  test("day-time and year-month buckets are laid out from the origin, floor before it") {
    // The expected starts below count whole buckets from the origin. With an origin at 00:05,
    // quarter hours fall on :05, :20 and :35, giving 10:35. A time 30 minutes before the origin
    // floors to bucket -1 of an hour, giving 23:00. May 17 is 4 months past January, and
    // floor(4/3) = 1 gives April 1. In the last case, 3 months from Jan 31 lands after Apr 10, so
    // the start steps back to two months from the origin, Mar 31.
    val cases = Seq(
      (dt(15 * minute), "2024-01-01T10:37:12", "2024-01-01T00:05:00", "2024-01-01T10:35:00"),
      (dt(60 * minute), "2023-12-31T23:30:00", "2024-01-01T00:00:00", "2023-12-31T23:00:00"),
      (ym(3), "2024-05-17T08:00:00", "2024-01-01T00:00:00", "2024-04-01T00:00:00"),
      (ym(3), "2023-12-31T00:00:00", "2024-01-01T00:00:00", "2023-10-01T00:00:00"),
      (ym(1), "2024-03-10T00:00:00", "2024-01-15T00:00:00", "2024-02-15T00:00:00"),
      (ym(1), "2024-04-10T00:00:00", "2024-01-31T00:00:00", "2024-03-31T00:00:00"))
    for ((size, t, origin, start) <- cases) {
      assert(timeBucket(size, ts(t), ts(origin)).eval() == micros(start), s"$size $t $origin")
    }
  }

  test("the zone moves TIMESTAMP buckets to local midnights, and not TIMESTAMP_NTZ ones") {
    val day = dt(24 * 60 * minute)
    val origin = ts("2024-03-01T00:00:00", TimestampType, newYork)
    // The three times lie on either side of the day New York moves its clocks forward, so that day
    // lasts 23 hours. The buckets still start at local midnights.
    for (t <- Seq("2024-03-09T23:00:00", "2024-03-10T12:00:00", "2024-03-11T01:00:00")) {
      val local = LocalDateTime.parse(t)
      val midnight = local.toLocalDate.atStartOfDay.toString
      val result = timeBucket(day, ts(t, TimestampType, newYork), origin, newYork).eval()
      assert(result == micros(midnight, newYork), t)
      // The same wall times as TIMESTAMP_NTZ are bucketed as UTC wall times, so the New York zone
      // has no effect on them.
      val ntz = timeBucket(day, ts(t), ts("2024-03-01T00:00:00"), newYork).eval()
      assert(ntz == micros(midnight), t)
    }
  }

  test("time_bucket refuses bad sizes, varying inputs and mixed timestamp types") {
    val (t, origin) = (ts("2024-01-01T10:00:00"), ts("2024-01-01T00:00:00"))
    // Zero and negative sizes are refused at check time, not at evaluation.
    assert(mismatch(dt(0), t, origin) == "DATATYPE_MISMATCH.VALUE_OUT_OF_RANGE")
    assert(mismatch(ym(-1), t, origin) == "DATATYPE_MISMATCH.VALUE_OUT_OF_RANGE")
    val varying = BoundReference(0, TimestampNTZType, nullable = true)
    // A size or origin read from a row is not foldable and is refused.
    assert(mismatch(BoundReference(0, DayTimeIntervalType(0, 3), nullable = true), t, origin) ==
      "DATATYPE_MISMATCH.NON_FOLDABLE_INPUT")
    assert(mismatch(dt(minute), t, varying) == "DATATYPE_MISMATCH.NON_FOLDABLE_INPUT")
    // A TIMESTAMP_NTZ time with a TIMESTAMP origin is refused, and the error names the origin as
    // the third parameter.
    val e = intercept[SparkException](
      timeBucket(dt(minute), t, ts("2024-01-01T00:00:00", TimestampType)))
    assert(e.errorClass == "DATATYPE_MISMATCH.UNEXPECTED_INPUT_TYPE")
    assert(e.messageParameters("paramIndex") == "third")
    assert(mismatch(Literal(1, IntegerType), t, origin) == "DATATYPE_MISMATCH.UNEXPECTED_INPUT_TYPE")
    // A NULL size or time evaluates to NULL rather than failing.
    assert(timeBucket(Literal(null, DayTimeIntervalType(0, 3)), t, origin).eval() == null)
    assert(timeBucket(dt(minute), Literal(null, TimestampNTZType), origin).eval() == null)
  }
}
