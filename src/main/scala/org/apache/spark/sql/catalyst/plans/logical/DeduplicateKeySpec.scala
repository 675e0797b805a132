package org.apache.spark.sql.catalyst.plans.logical

/**
 * Specifies the key for deduplication.
 */
sealed trait DeduplicateKeySpec

/**
 * Deduplication keyed by the given column names.
 */
case class DeduplicateKeyColumns(colNames: Seq[String]) extends DeduplicateKeySpec
