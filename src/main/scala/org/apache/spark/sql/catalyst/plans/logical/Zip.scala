package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.trees.TreePattern.{TreePattern, ZIP}

/**
 * Zip operator. Its output is the left child's columns followed by the right child's
 * columns; row limits are taken from the left side.
 *
 * Never resolved by itself (`resolved` is overridden to false), so it has to be
 * rewritten by the analyzer.
 */
case class Zip(left: LogicalPlan, right: LogicalPlan) extends LogicalPlan with BinaryNode {
  /**
   * Left then right with no deduplication, so a column present on both sides appears twice.
   */
  override def output: Seq[Attribute] = left.output ++ right.output

  override def maxRows: Option[Long] = left.maxRows
  override def maxRowsPerPartition: Option[Long] = left.maxRowsPerPartition

  /**
   * Tags the node so rules can skip plans that contain no Zip.
   */
  final override val nodePatterns: Seq[TreePattern] = Seq(ZIP)

  override lazy val resolved: Boolean = false

  override protected def withNewChildrenInternal(
      newLeft: LogicalPlan, newRight: LogicalPlan): Zip = copy(left = newLeft, right = newRight)
}
