package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap, AttributeSet}
import org.apache.spark.sql.catalyst.trees.TreePattern.{BIN_BY, TreePattern}
import org.apache.spark.sql.types.TimestampType

/**
 * Resolved BIN BY over the range `[rangeStart, rangeEnd)`. Output is the child's
 * columns with the distribute columns replaced by their scaled counterparts, plus
 * `appendedAttributes`.
 *
 * `timeZoneId` must be set exactly when `rangeStart` is a TIMESTAMP, and there must be
 * one scaled attribute per distribute column.
 */
case class BinBy(
    binWidthMicros: Long,
    rangeStart: Attribute,
    rangeEnd: Attribute,
    originMicros: Long,
    distributeColumns: Seq[Attribute],
    scaledDistributeColumns: Seq[Attribute],
    appendedAttributes: Seq[Attribute],
    child: LogicalPlan,
    timeZoneId: Option[String]) extends UnaryNode {

  // Checked on every construction, so each copy, including a new child from withNewChildInternal,
  // is checked again.
  assert(
    timeZoneId.isDefined == rangeStart.dataType.isInstanceOf[TimestampType],
    "timeZoneId must be set iff rangeStart is TIMESTAMP (LTZ); " +
      s"got rangeStart.dataType=${rangeStart.dataType}, timeZoneId=$timeZoneId"
  )
  // zip silently drops unmatched extras, so a length mismatch would otherwise lose a replacement
  // unnoticed.
  assert(
    distributeColumns.length == scaledDistributeColumns.length,
    "BinBy requires one scaled attribute per DISTRIBUTE column, got " +
      s"${distributeColumns.length} distribute columns and " +
      s"${scaledDistributeColumns.length} scaled attributes"
  )

  final override val nodePatterns: Seq[TreePattern] = Seq(BIN_BY)

  /**
   * Keyed by expression ID, so a child column is replaced only if it is that same attribute, not
   * merely one with the same name.
   */
  private lazy val distributeReplacements: AttributeMap[Attribute] =
    AttributeMap(distributeColumns.zip(scaledDistributeColumns))

  override def output: Seq[Attribute] =
    // Column order is kept. For example, child (a, d, b) with d scaled to d2 and appended (s, e)
    // gives (a, d2, b, s, e).
    child.output.map(a => distributeReplacements.getOrElse(a, a)) ++ appendedAttributes

  /**
   * These attributes come from this node, not from the child.
   */
  override def producedAttributes: AttributeSet =
    AttributeSet(scaledDistributeColumns ++ appendedAttributes)

  override protected def withNewChildInternal(newChild: LogicalPlan): BinBy = copy(child = newChild)
}
