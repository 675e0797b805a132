/*
 * Declares a named-argument signature in which create_if_missing may be omitted, then builds a
 * VariantSet from the four resolved arguments using the subclass's failOnError flag.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.analysis.ExpressionBuilder
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{FunctionSignature, InputParameter}
import org.apache.spark.sql.types.BooleanType

/**
 * The builder shared by `VariantSetExpressionBuilder` and `TryVariantSetExpressionBuilder`:
 * builds a `VariantSet` with the given `failOnError`.
 */
abstract class VariantSetExpressionBuilderBase(failOnError: Boolean)
    extends ExpressionBuilder {
  override def functionSignature: Option[FunctionSignature] = {
    val vArg = InputParameter("v")
    val pathArg = InputParameter("path")
    val valArg = InputParameter("val")
    // When the caller omits create_if_missing, the literal true is used, so a missing path is
    // created by default.
    val createIfMissingArg = InputParameter(
      "create_if_missing",
      Some(Literal.create(true, BooleanType)))
    Some(FunctionSignature(Seq(vArg, pathArg, valArg, createIfMissingArg)))
  }
  override def build(funcName: String, expressions: Seq[Expression]): Expression = {
    // Arity is not checked again with a user-facing error here; the assert holds only because the
    // declared signature supplies all four arguments.
    assert(expressions.size == 4)
    VariantSet(
      expressions(0),
      expressions(1),
      expressions(2),
      expressions(3),
      failOnError = failOnError)
  }
}
