/*
 * Analysis-time node for variant_strip_nulls. It checks that its arguments are a variant and a
 * constant boolean, then is replaced by a StaticInvoke of VariantExpressionEvalUtils.stripNulls on
 * both children. No evaluation logic of its own is defined.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions.{ExpectsInputTypes, Expression, RuntimeReplaceable}
import org.apache.spark.sql.catalyst.expressions.objects.StaticInvoke
import org.apache.spark.sql.catalyst.trees.BinaryLike
import org.apache.spark.sql.errors.QueryErrorsBase
import org.apache.spark.sql.types._

/**
 * Recursively removes object fields and array elements whose value is a variant null.
 * Backs the `variant_strip_nulls` builtin function and is replaced at runtime by a static call.
 */
case class VariantStripNulls(child: Expression, includeArrays: Expression)
    extends Expression with RuntimeReplaceable with ExpectsInputTypes with BinaryLike[Expression]
    with QueryErrorsBase {

  /**
   * returnNullable = false states that stripNulls itself returns no null. Null inputs are left to
   * StaticInvoke's handling of null arguments.
   */
  override lazy val replacement: Expression = StaticInvoke(
    VariantExpressionEvalUtils.getClass,
    VariantType,
    "stripNulls",
    Seq(child, includeArrays),
    inputTypes,
    returnNullable = false)

  override def left: Expression = child
  override def right: Expression = includeArrays

  /**
   * The same inputTypes are handed to StaticInvoke, so the replacement expects the same argument
   * types.
   */
  override def inputTypes: Seq[AbstractDataType] = Seq(VariantType, BooleanType)

  override def checkInputDataTypes(): TypeCheckResult = {
    super.checkInputDataTypes() match {
      case f if f.isFailure => f
      // include_arrays must be constant. For example, a column reference fails with
      // NON_FOLDABLE_INPUT, even though the runtime call receives it as an ordinary argument.
      case _ if !includeArrays.foldable =>
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "NON_FOLDABLE_INPUT",
          messageParameters = Map(
            "inputName" -> toSQLId("include_arrays"),
            "inputType" -> toSQLType(includeArrays.dataType),
            "inputExpr" -> toSQLExpr(includeArrays)))
      case _ => TypeCheckResult.TypeCheckSuccess
    }
  }

  override def prettyName: String = "variant_strip_nulls"

  protected override def withNewChildrenInternal(
      newLeft: Expression, newRight: Expression): VariantStripNulls =
    copy(child = newLeft, includeArrays = newRight)
}
