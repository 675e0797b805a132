package org.apache.spark.sql.catalyst.util

import java.time.{Instant, LocalDateTime, ZoneId}
import java.time.temporal.ChronoUnit

/**
 * Date and time arithmetic on timestamps, which are microseconds since the epoch.
 */
object DateTimeUtils {

  private def toLocal(micros: Long, zoneId: ZoneId): LocalDateTime =
    LocalDateTime.ofInstant(Instant.EPOCH.plus(micros, ChronoUnit.MICROS), zoneId)

  private def fromLocal(local: LocalDateTime, zoneId: ZoneId): Long =
    ChronoUnit.MICROS.between(Instant.EPOCH, local.atZone(zoneId).toInstant)

  /**
   * The start of the bucket that holds `ts`, where buckets of `bucketSize` microseconds are laid
   * out from `origin` in both directions on the wall-clock time in `zoneId`.
   */
  def timeBucketDTInterval(bucketSize: Long, ts: Long, origin: Long, zoneId: ZoneId): Long = {
    val localOrigin = toLocal(origin, zoneId)
    val sinceOrigin = ChronoUnit.MICROS.between(localOrigin, toLocal(ts, zoneId))
    val start = Math.floorDiv(sinceOrigin, bucketSize) * bucketSize
    fromLocal(localOrigin.plus(start, ChronoUnit.MICROS), zoneId)
  }

  /**
   * The start of the bucket that holds `ts`, where buckets of `bucketSize` months are laid out
   * from `origin` in both directions on the wall-clock time in `zoneId`.
   */
  def timeBucketYMInterval(bucketSize: Int, ts: Long, origin: Long, zoneId: ZoneId): Long = {
    val localOrigin = toLocal(origin, zoneId)
    val localTs = toLocal(ts, zoneId)
    val months = (localTs.getYear - localOrigin.getYear) * 12L +
      (localTs.getMonthValue - localOrigin.getMonthValue)
    val bucket = Math.floorDiv(months, bucketSize.toLong)
    val start = localOrigin.plusMonths(bucket * bucketSize)
    // Within the month of ts, the origin's day and time may still lie ahead of ts. The previous
    // start is counted from the origin again, since a start clamped to a month's end is no base.
    val bucketStart =
      if (start.isAfter(localTs)) localOrigin.plusMonths((bucket - 1) * bucketSize) else start
    fromLocal(bucketStart, zoneId)
  }
}
