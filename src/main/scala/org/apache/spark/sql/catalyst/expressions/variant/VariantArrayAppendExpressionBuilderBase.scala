/*
 * Turns a call with exactly three arguments into a VariantArrayAppend that carries the subclass's
 * failOnError flag. Any other argument count is a compile-time error.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.analysis.ExpressionBuilder
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.errors.QueryCompilationErrors

/**
 * The builder shared by `VariantArrayAppendExpressionBuilder` and
 * `TryVariantArrayAppendExpressionBuilder`: builds a `VariantArrayAppend` with the given
 * `failOnError`.
 */
abstract class VariantArrayAppendExpressionBuilderBase(
    failOnError: Boolean) extends ExpressionBuilder {
  override def build(funcName: String, expressions: Seq[Expression]): Expression = {
    val numArgs = expressions.length
    // For example, a two-argument call throws wrongNumArgsError and reports that three arguments
    // were expected.
    if (numArgs == 3) {
      VariantArrayAppend(expressions(0), expressions(1), expressions(2), failOnError = failOnError)
    } else {
      throw QueryCompilationErrors.wrongNumArgsError(funcName, Seq(3), numArgs)
    }
  }
}
