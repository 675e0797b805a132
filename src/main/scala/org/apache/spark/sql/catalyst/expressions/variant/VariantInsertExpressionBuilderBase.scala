/*
 * Turns a call with exactly three arguments into a VariantInsert that carries the subclass's
 * failOnError flag. There are no optional arguments.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.analysis.ExpressionBuilder
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.errors.QueryCompilationErrors

/**
 * The builder shared by `VariantInsertExpressionBuilder` and
 * `TryVariantInsertExpressionBuilder`: builds a `VariantInsert` with the given `failOnError`.
 */
abstract class VariantInsertExpressionBuilderBase(
    failOnError: Boolean) extends ExpressionBuilder {
  override def build(funcName: String, expressions: Seq[Expression]): Expression = {
    val numArgs = expressions.length
    // Any other count, such as four, throws wrongNumArgsError and reports that three arguments
    // were expected.
    if (numArgs == 3) {
      VariantInsert(expressions(0), expressions(1), expressions(2), failOnError = failOnError)
    } else {
      throw QueryCompilationErrors.wrongNumArgsError(funcName, Seq(3), numArgs)
    }
  }
}
