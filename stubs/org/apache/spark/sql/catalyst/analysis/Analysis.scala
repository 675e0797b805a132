// Stand-in of the engine's analysis types that the module names: type check results, function
// builders, and the unresolved plan shapes.
package org.apache.spark.sql.catalyst.analysis

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.{FunctionSignature, LogicalPlan, UnaryNode}

trait TypeCheckResult {
  def isFailure: Boolean
}

object TypeCheckResult {
  case object TypeCheckSuccess extends TypeCheckResult {
    override def isFailure: Boolean = false
  }

  case class DataTypeMismatch(errorSubClass: String, messageParameters: Map[String, String])
    extends TypeCheckResult {
    override def isFailure: Boolean = true
  }
}

/** Builds a SQL function's expression from its arguments, after the declared defaults are filled. */
trait ExpressionBuilder {
  def functionSignature: Option[FunctionSignature] = None
  def build(funcName: String, expressions: Seq[Expression]): Expression
}

trait UnresolvedAttribute

trait NamedRelation extends LogicalPlan

abstract class UnresolvedUnaryNode extends UnaryNode {
  override def output: Seq[Attribute] = Nil
  override lazy val resolved: Boolean = false
}
