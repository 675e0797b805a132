package org.apache.spark.sql.catalyst.plans.logical

/**
 * Optional output alias names for the columns produced by BIN BY. When None, the
 * canonical name is used.
 */
case class BinByOutputAliases(
    binStart: Option[String] = None,
    binEnd: Option[String] = None,
    binRatio: Option[String] = None) {
  /**
   * Only None falls back to the canonical name; any Some value is used as given.
   */
  def effectiveBinStart: String = binStart.getOrElse("bin_start")
  def effectiveBinEnd: String = binEnd.getOrElse("bin_end")
  def effectiveBinRatio: String = binRatio.getOrElse("bin_distribute_ratio")
}

object BinByOutputAliases {
  /**
   * Shared all-default instance; every effective name is the canonical one.
   */
  val empty: BinByOutputAliases = BinByOutputAliases()
}
