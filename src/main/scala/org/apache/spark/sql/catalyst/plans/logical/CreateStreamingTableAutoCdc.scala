package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.connector.expressions.Transform

/**
 * A logical plan that represents a create streaming table command fed by an auto CDC flow.
 */
case class CreateStreamingTableAutoCdc(
    name: LogicalPlan,
    // User specified columns (with optional types from column definitions)
    columns: Seq[ColumnDefinition],
    // User-specified partitioning
    partitioning: Seq[Transform],
    // Non-definition table parameters
    tableSpec: TableSpecBase,
    // Behavioral flags
    ifNotExists: Boolean,
    source: LogicalPlan,
    // Columns that uniquely identify a row
    keys: Seq[UnresolvedAttribute],
    // Expression determining when CDC operation should be treated as a DELETE
    deleteCondition: Option[Expression],
    // Ordering expression for resolving out-of-order events
    sequenceByExpr: Expression,
    // Column selection - include specific columns
    includeColumns: Option[Seq[UnresolvedAttribute]],
    // Column selection - exclude specific columns
    excludeColumns: Option[Seq[UnresolvedAttribute]],
    // SCD type
    storedAsScdType: Int,
    // Track history for specific columns only
    trackHistoryColumns: Option[Seq[UnresolvedAttribute]],
    // Track history for all columns except these
    trackHistoryExceptColumns: Option[Seq[UnresolvedAttribute]]
) extends BinaryCommand
    with CreatePipelineDataset {
  /**
   * The target table name is the left child so that analyzer rules traverse and resolve it like
   * any other child plan.
   */
  override def left: LogicalPlan = name

  /**
   * The source query is the right child; both children take part in plan rewrites.
   */
  override def right: LogicalPlan = source

  /**
   * New children arrive in left-then-right order, so newLeft replaces name and newRight replaces
   * source. Swapping them would put the query where the table name belongs after any rewrite.
   */
  override protected def withNewChildrenInternal(
    newLeft: LogicalPlan,
    newRight: LogicalPlan): CreateStreamingTableAutoCdc = copy(name = newLeft, source = newRight)

}
