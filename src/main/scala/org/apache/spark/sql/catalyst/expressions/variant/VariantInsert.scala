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
 * Inserts `val` into a variant object/array at the given `path`. The base implementation of
 * `variant_insert` and `try_variant_insert` SQL functions.
 *
 * Throws an error if the object field already exists or a path segment hits a value of an
 * incompatible type, when `failOnError` is true, otherwise returns NULL.
 */
case class VariantInsert(input: Expression, path: Expression, value: Expression,
                         failOnError: Boolean = true)
  extends TernaryExpression with ExpectsInputTypes with QueryErrorsBase {

  override def first: Expression = input
  override def second: Expression = path
  override def third: Expression = value
  override def nullIntolerant: Boolean = true
  /**
   * The try form turns failures into NULL, so it is always nullable. Otherwise NULL comes only
   * from a NULL child, since the expression is null-intolerant.
   */
  override def nullable: Boolean = !failOnError || children.exists(_.nullable)

  override def dataType: DataType = VariantType
  override def inputTypes: Seq[AbstractDataType] =
    Seq(VariantType, StringTypeWithCollation(supportsTrimCollation = true), AnyDataType)

  override def checkInputDataTypes(): TypeCheckResult = {
    super.checkInputDataTypes() match {
      case f if f.isFailure => f
      // A NULL-typed value needs no cast check; null intolerance already makes every result NULL.
      case _ if value.dataType == NullType => TypeCheckResult.TypeCheckSuccess
      // Structs and maps are rejected; the value must be castable to variant.
      case _ if !VariantGet.checkDataType(value.dataType, allowStructsAndMaps = false) =>
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "CAST_WITHOUT_SUGGESTION",
          messageParameters = Map(
            "srcType" -> toSQLType(value.dataType),
            "targetType" -> toSQLType(VariantType)))
      case _ => TypeCheckResult.TypeCheckSuccess
    }
  }

  // Whether the path is foldable, pre-parsed once here.
  @transient private lazy val foldablePath: Option[VariantInsert.ParsedInsertPath] =
    if (path.foldable) {
      val p = path.eval()
      // A constant NULL path falls through to `None`. `super.eval` then sees the NULL path and
      // returns NULL without calling `nullSafeEval`.
      if (p == null) None
      else {
        val s = p.asInstanceOf[UTF8String].toString
        Some(VariantInsert.ParsedInsertPath(
          VariantExpressionEvalUtils.parseVariantPath(s, prettyName), s))
      }
    } else {
      None
    }

  override def eval(input: InternalRow): Any = {
    // Without this, rows with a NULL child would skip `nullSafeEval`, and a malformed constant
    // path would never raise its parse error.
    val _ = foldablePath // ensure lazy val was initialized before eval'ing children
    super.eval(input)
  }

  override protected def nullSafeEval(v: Any, p: Any, valValue: Any): Any = {
    val inputVariant = v.asInstanceOf[VariantVal]

    // If the path is foldable and pre-parsed above, use the pre-parsed path.
    // Otherwise the path is parsed per row.
    foldablePath match {
      case Some(parsed) =>
        VariantExpressionEvalUtils.insertAtPath(
          inputVariant,
          parsed.javaSegments,
          parsed.pathStr,
          valValue,
          value.dataType,
          prettyName,
          failOnError)
      // `p` is non-null here because null-intolerant evaluation filters NULL children first.
      case None =>
        VariantExpressionEvalUtils.insertAtPath(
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
    // The value's Catalyst type is passed so the helper knows how to read the raw `valValue`.
    val fromArg = ctx.addReferenceObj("from", value.dataType)
    def call(vVal: String, pVal: String, valVal: String) = foldablePath match {
      case Some(parsed) =>
        val parsedArg = ctx.addReferenceObj("insertPath", parsed)
        s"""$cls.insertAtPath(
           |  $vVal, $parsedArg.javaSegments(), $parsedArg.pathStr(), $valVal, $fromArg,
           |  "$prettyName", $failOnError)""".stripMargin
      case None =>
        s"$cls.insertAtPath($vVal, $pVal, $valVal, $fromArg, \"$prettyName\", $failOnError)"
    }

    // With `failOnError = true`, `insertAtPath` throws on failure. Otherwise it returns null
    // and we force ev.isNull.
    if (failOnError) {
      // With `failOnError`, the helper throws rather than returning null, so `isNull` stays false.
      nullSafeCodeGen(ctx, ev, (vVal, pVal, valVal) => s"${ev.value} = ${call(vVal, pVal, valVal)};")
    } else {
      val resultType = CodeGenerator.javaType(VariantType)
      val tmp = ctx.freshName("insertResult")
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

  /**
   * This name appears in path-parse and runtime errors, so each variant of the function reports
   * its own name.
   */
  override def prettyName: String = if (failOnError) "variant_insert" else "try_variant_insert"
  override protected def withNewChildrenInternal(
      newFirst: Expression, newSecond: Expression, newThird: Expression): VariantInsert =
    copy(input = newFirst, path = newSecond, value = newThird)
}

object VariantInsert {
  /**
   * Holds the parsed form of a foldable `path` argument together with its original JSONPath
   * string.
   */
  case class ParsedInsertPath(
      segments: Array[VariantPathSegment],
      pathStr: String) {
    @transient lazy val javaSegments: Array[VariantBuilder.PathSegment] =
      VariantExpressionEvalUtils.toJavaSegments(segments)
  }
}
