package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.analysis.UnresolvedUnaryNode
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.trees.TreePattern.{TreePattern, UNRESOLVED_BIN_BY}

/**
 * Unresolved BIN BY. Carries the bin width, range start and end, optional origin and
 * DISTRIBUTE expressions, along with the output alias names.
 */
case class UnresolvedBinBy(
    binWidthExpr: Expression,
    rangeStartCol: Expression,
    rangeEndCol: Expression,
    originExpr: Option[Expression],
    distributeColumns: Seq[Expression],
    outputAliases: BinByOutputAliases,
    child: LogicalPlan) extends UnresolvedUnaryNode {

  /**
   * Tags the node so analyzer rules can skip plans without an unresolved BIN BY.
   */
  final override val nodePatterns: Seq[TreePattern] = Seq(UNRESOLVED_BIN_BY)

  /**
   * Only the child is swapped; the expressions and output aliases carry over unchanged.
   */
  override protected def withNewChildInternal(newChild: LogicalPlan): UnresolvedBinBy =
    copy(child = newChild)
}
