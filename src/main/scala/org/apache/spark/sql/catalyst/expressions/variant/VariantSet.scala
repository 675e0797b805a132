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
 * Sets or upserts `value` at `path` in a variant. Existing array elements and object fields
 * are replaced. Missing array indices and object field, and all their missing parents are created
 * only if `create_if_missing` is `true`
 * (gated by a constant boolean argument, default `true`). If `create_if_missing` is `false` and
 * the path does not exist, the variant is returned unchanged.
 *
 * Throws an error if a path segment hits a value of an incompatible type, when `failOnError` is
 * true, otherwise returns a NULL (intermediate path segment off-type returns NULL).
 */
case class VariantSet(
    input: Expression,
    path: Expression,
    value: Expression,
    createIfMissing: Expression,
    failOnError: Boolean = true)
    extends QuaternaryExpression with ExpectsInputTypes with QueryErrorsBase {

  override def first: Expression = input
  override def second: Expression = path
  override def third: Expression = value
  override def fourth: Expression = createIfMissing

  override def nullIntolerant: Boolean = true
  /**
   * The try form may return NULL on an off-type path, so it is always nullable.
   */
  override def nullable: Boolean = !failOnError || children.exists(_.nullable)

  override def dataType: DataType = VariantType

  override def inputTypes: Seq[AbstractDataType] = Seq(VariantType,
    StringTypeWithCollation(supportsTrimCollation = true), AnyDataType, BooleanType)

  override def checkInputDataTypes(): TypeCheckResult = {
    super.checkInputDataTypes() match {
      case f if f.isFailure => f
      // `create_if_missing` must be a constant. The builder supplies a literal true when it is
      // omitted.
      case _ if !createIfMissing.foldable =>
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "NON_FOLDABLE_INPUT",
          messageParameters = Map(
            "inputName" -> toSQLId("create_if_missing"),
            "inputType" -> toSQLType(createIfMissing.dataType),
            "inputExpr" -> toSQLExpr(createIfMissing)))
      // A NULL-typed value skips the cast check; the result is NULL for every row anyway.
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

  // Whether the path is foldable, pre-parsed once here.
  @transient private lazy val foldablePath: Option[VariantSet.ParsedSetPath] =
    if (path.foldable) {
      val p = path.eval()
      // A constant NULL path yields `None`, and null-intolerant evaluation then returns NULL for
      // every row.
      if (p == null) None
      else {
        val s = p.asInstanceOf[UTF8String].toString
        Some(VariantSet.ParsedSetPath(
          VariantExpressionEvalUtils.parseVariantPath(s, prettyName), s))
      }
    } else {
      None
    }

  override def eval(input: InternalRow): Any = {
    // Forcing the parse here makes a malformed constant path fail even when a child is NULL for
    // this row.
    val _ = foldablePath // ensure lazy val was initialized before eval'ing children
    super.eval(input)
  }

  override protected def nullSafeEval(v: Any, p: Any, valValue: Any, create: Any): Any = {
    val inputVariant = v.asInstanceOf[VariantVal]
    // Safe to unbox: a NULL `create_if_missing` makes the whole result NULL before this point.
    val createIfMissingValue = create.asInstanceOf[Boolean]

    // If the path is foldable and pre-parsed above, use the pre-parsed path.
    // Otherwise the path is parsed per row.
    foldablePath match {
      case Some(parsed) =>
        VariantExpressionEvalUtils.setAtPath(
          inputVariant,
          parsed.javaSegments,
          parsed.pathStr,
          valValue,
          value.dataType,
          createIfMissingValue,
          prettyName,
          failOnError)
      case None =>
        VariantExpressionEvalUtils.setAtPath(
          inputVariant,
          p.asInstanceOf[UTF8String],
          valValue,
          value.dataType,
          createIfMissingValue,
          prettyName,
          failOnError)
    }
  }

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    val cls = VariantExpressionEvalUtils.getClass.getName.stripSuffix("$")
    // The value's type lets the helper convert `valValue` to variant.
    val fromArg = ctx.addReferenceObj("from", value.dataType)
    def call(vVal: String, pVal: String, valVal: String, createVal: String) = foldablePath match {
      case Some(parsed) =>
        // The parsed path is shared as a reference object, so generated code does not re-parse the
        // constant string.
        val parsedArg = ctx.addReferenceObj("setPath", parsed)
        s"""$cls.setAtPath(
             |  $vVal, $parsedArg.javaSegments(), $parsedArg.pathStr(), $valVal, $fromArg,
             |  $createVal, "$prettyName", $failOnError)""".stripMargin
      case None =>
        s"""$cls.setAtPath(
             |  $vVal, $pVal, $valVal, $fromArg, $createVal, "$prettyName", $failOnError)"""
          .stripMargin
    }

    // With `failOnError = true`, `setAtPath` throws on failure. Otherwise it returns null
    // and we force ev.isNull.
    if (failOnError) {
      nullSafeCodeGen(ctx, ev, (vVal, pVal, valVal, createVal) =>
        s"${ev.value} = ${call(vVal, pVal, valVal, createVal)};")
    } else {
      val resultType = CodeGenerator.javaType(VariantType)
      val tmp = ctx.freshName("setResult")
      // A null return from the helper means failure in the try form and is mapped to a NULL
      // result.
      nullSafeCodeGen(ctx, ev, (vVal, pVal, valVal, createVal) =>
        s"""
           |$resultType $tmp = ${call(vVal, pVal, valVal, createVal)};
           |if ($tmp == null) {
           |  ${ev.isNull} = true;
           |} else {
           |  ${ev.value} = $tmp;
           |}
         """.stripMargin)
    }
  }

  /**
   * Used in error messages and passed to the path parser, so errors name the SQL function actually
   * called.
   */
  override def prettyName: String = if (failOnError) "variant_set" else "try_variant_set"

  override protected def withNewChildrenInternal(
      newFirst: Expression,
      newSecond: Expression,
      newThird: Expression,
      newFourth: Expression): VariantSet =
    copy(input = newFirst, path = newSecond, value = newThird, createIfMissing = newFourth)
}

object VariantSet {
  /**
   * Holds the parsed form of a foldable `path` argument together with its original JSONPath
   * string.
   */
  case class ParsedSetPath(
      segments: Array[VariantPathSegment],
      pathStr: String) {
    @transient lazy val javaSegments: Array[VariantBuilder.PathSegment] =
      VariantExpressionEvalUtils.toJavaSegments(segments)
  }
}
