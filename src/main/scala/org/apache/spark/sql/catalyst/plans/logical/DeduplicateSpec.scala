package org.apache.spark.sql.catalyst.plans.logical

/**
 * The specification of a deduplication: its key spec and whether it comes via
 * Spark Classic.
 */
case class DeduplicateSpec(
    keySpec: DeduplicateKeySpec,
    viaSparkClassic: Boolean)
