package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, CodeGenerator, ExprCode}
import org.apache.spark.sql.errors.QueryErrorsBase
import org.apache.spark.sql.internal.types.StringTypeWithCollation
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types._
import org.apache.spark.types.variant.VariantBuilder

/**
 * Appends `value` to the array at `path` in a variant. Throws an error (when `failOnError` is
 * true) if a path segment hits a value of an incompatible type or if, at the end of the path,
 * the target already points at a variant that isn't an array.
 * A path key or index that's absent in an otherwise valid path isn't an
 * error and the variant is returned unchanged.
 */
case class VariantArrayAppend(
    input: Expression,
    path: Expression,
    value: Expression,
    failOnError: Boolean = true)
    extends TernaryExpression with ExpectsInputTypes with QueryErrorsBase {

  override def first: Expression = input
  override def second: Expression = path
  override def third: Expression = value

  override def nullIntolerant: Boolean = true
  /**
   * The try form returns NULL when the target is not an array, so it is always nullable.
   */
  override def nullable: Boolean = !failOnError || children.exists(_.nullable)

  override def dataType: DataType = VariantType

  override def inputTypes: Seq[AbstractDataType] = Seq(VariantType,
    StringTypeWithCollation(supportsTrimCollation = true), AnyDataType)

  override def checkInputDataTypes(): TypeCheckResult = {
    super.checkInputDataTypes() match {
      case f if f.isFailure => f
      // A NULL-typed value passes; null intolerance makes the result NULL.
      case _ if value.dataType == NullType => TypeCheckResult.TypeCheckSuccess
      case _ if !VariantGet.checkDataType(value.dataType, allowStructsAndMaps = false) =>
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "CAST_WITHOUT_SUGGESTION",
          messageParameters = Map(
            "srcType" -> toSQLType(value.dataType),
            "targetType" -> toSQLType(VariantType)))
      case _ => TypeCheckResult.TypeCheckSuccess
    }
  }

  // Pre-parse when the path is foldable. Cache the parsed segments and the original path string.
  @transient private lazy val foldablePath: Option[VariantArrayAppend.ParsedAppendPath] =
    if (path.foldable) {
      val p = path.eval()
      // A constant NULL path yields `None`; every row then evaluates to NULL through the
      // null-intolerant path.
      if (p == null) None
      else {
        val s = p.asInstanceOf[UTF8String].toString
        Some(VariantArrayAppend.ParsedAppendPath(
          VariantExpressionEvalUtils.parseVariantPath(s, prettyName, allowEmpty = true), s))
      }
    } else {
      None
    }

  override def eval(input: InternalRow): Any = {
    // Forces the constant-path parse even for rows whose children are NULL.
    val _ = foldablePath  // resolve foldablePath before eval
    super.eval(input)
  }

  override protected def nullSafeEval(v: Any, p: Any, valValue: Any): Any = {
    val inputVariant = v.asInstanceOf[VariantVal]

    // If the path is foldable and pre-parsed above, use the pre-parsed path.
    // Otherwise the path is parsed per row.
    foldablePath match {
      case Some(parsed) =>
        VariantExpressionEvalUtils.arrayAppendAtPath(
          inputVariant,
          parsed.javaSegments,
          parsed.pathStr,
          valValue,
          value.dataType,
          prettyName,
          failOnError)
      // Non-constant path: parsed on every row by the helper.
      case None =>
        VariantExpressionEvalUtils.arrayAppendAtPath(
          inputVariant,
          p.asInstanceOf[UTF8String],
          valValue,
          value.dataType,
          prettyName,
          failOnError)
    }
  }

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    val cls = VariantExpressionEvalUtils.getClass.getName.stripSuffix("$")
    val fromArg = ctx.addReferenceObj("from", value.dataType)
    def call(vVal: String, pVal: String, valVal: String) = foldablePath match {
      case Some(parsed) =>
        // Reuses the pre-parsed path from generated code via a reference object.
        val parsedArg = ctx.addReferenceObj("appendPath", parsed)
        s"""$cls.arrayAppendAtPath(
           |  $vVal, $parsedArg.javaSegments(), $parsedArg.pathStr(), $valVal, $fromArg,
           |  "$prettyName", $failOnError)""".stripMargin
      case None =>
        s"$cls.arrayAppendAtPath($vVal, $pVal, $valVal, $fromArg, \"$prettyName\", $failOnError)"
    }

    // With `failOnError = true`, `arrayAppendAtPath` throws on failure. Otherwise it returns
    // null and we force ev.isNull.
    if (failOnError) {
      nullSafeCodeGen(ctx, ev, (vVal, pVal, valVal) => s"${ev.value} = ${call(vVal, pVal, valVal)};")
    } else {
      val resultType = CodeGenerator.javaType(VariantType)
      val tmp = ctx.freshName("appendResult")
      nullSafeCodeGen(ctx, ev, (vVal, pVal, valVal) =>
        s"""
           |$resultType $tmp = ${call(vVal, pVal, valVal)};
           |if ($tmp == null) {
           |  ${ev.isNull} = true;
           |} else {
           |  ${ev.value} = $tmp;
           |}
         """.stripMargin)
    }
  }

  override def prettyName: String =
    if (failOnError) "variant_array_append" else "try_variant_array_append"

  override protected def withNewChildrenInternal(
      newFirst: Expression, newSecond: Expression, newThird: Expression): VariantArrayAppend =
    copy(input = newFirst, path = newSecond, value = newThird)
}

object VariantArrayAppend {
  /**
   * Cached form of a foldable `path` argument: the parsed segments and the original path string.
   */
  case class ParsedAppendPath(
      segments: Array[VariantPathSegment],
      pathStr: String) {
    @transient lazy val javaSegments: Array[VariantBuilder.PathSegment] =
      VariantExpressionEvalUtils.toJavaSegments(segments)
  }

}
