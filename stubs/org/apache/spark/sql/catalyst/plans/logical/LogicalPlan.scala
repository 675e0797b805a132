// Stand-in of the engine's logical plans: nodes with output attributes and children, the command
// shapes the module's nodes extend, and the function signature a builder declares.
package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.analysis.NamedRelation
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet, Expression}
import org.apache.spark.sql.catalyst.trees.{BinaryLike, TreeNode, UnaryLike}
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern

abstract class LogicalPlan extends TreeNode[LogicalPlan] {
  def output: Seq[Attribute]
  def maxRows: Option[Long] = None
  def maxRowsPerPartition: Option[Long] = maxRows
  def nodePatterns: Seq[TreePattern] = Nil
  def producedAttributes: AttributeSet = AttributeSet(Nil)
  lazy val resolved: Boolean = children.forall(_.resolved)
}

abstract class UnaryNode extends LogicalPlan with UnaryLike[LogicalPlan]

trait BinaryNode extends LogicalPlan with BinaryLike[LogicalPlan]

trait Command extends LogicalPlan {
  override def output: Seq[Attribute] = Nil
}

abstract class BinaryCommand extends Command with BinaryLike[LogicalPlan]

/** A write of `query` into `table`. */
trait V2WriteCommand extends Command with UnaryLike[LogicalPlan] {
  def table: NamedRelation
  def query: LogicalPlan
  def isByName: Boolean
  def withSchemaEvolution: Boolean
  def withNewQuery(newQuery: LogicalPlan): V2WriteCommand
  def withNewTable(newTable: NamedRelation): V2WriteCommand
  override def child: LogicalPlan = query
}

trait CreatePipelineDataset

trait ColumnDefinition

trait TableSpecBase

case class InputParameter(name: String, default: Option[Expression] = None)

case class FunctionSignature(parameters: Seq[InputParameter])
