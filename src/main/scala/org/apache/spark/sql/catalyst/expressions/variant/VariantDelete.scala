/*
 * Deletes one or more JSONPath targets from a variant and feeds the result of each deletion into
 * the next, so later paths see earlier removals. Path children are resolved once, lazily, into
 * pathArgs: constant paths are parsed up front, constant NULL paths are dropped, and other paths
 * stay as expressions that are evaluated and parsed per row. Both eval and doGenCode walk pathArgs
 * in order and call VariantExpressionEvalUtils.deleteAtPath. A null variant gives null, while a
 * null path only skips its own step.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions.{ExpectsInputTypes, Expression, ExpressionDescription}
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, CodeGenerator, ExprCode}
import org.apache.spark.sql.catalyst.expressions.codegen.Block._
import org.apache.spark.sql.errors.QueryCompilationErrors
import org.apache.spark.sql.internal.types.StringTypeWithCollation
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types._
import org.apache.spark.types.variant.VariantBuilder

/**
 * Removes the elements at the given paths from a variant value, applying the paths left to right.
 *
 * Each path must point to an object field or array element. Missing path elements are treated as
 * no-ops.
 */
// scalastyle:off line.size.limit
@ExpressionDescription(
  usage = "_FUNC_(v, path1[, path2, ...]) - Removes fields or array elements from a variant at the given JSONPath locations. Multiple paths are applied left to right. Returns NULL if `v` is NULL; NULL paths are skipped.",
  arguments = """
    Arguments:
      * v - A variant value to mutate.
      * path1, path2, ... - One or more string expressions, each evaluating to a JSONPath
          identifying a deletion target. A valid path should start with `$` and is followed by
          one or more segments like `[123]`, `.name`, `['name']`, or `["name"]`. The root path
          `$` is not allowed.
  """,
  examples = """
    Examples:
      > SELECT _FUNC_(parse_json('{"a": 1, "b": 2, "c": 3, "items": [1, 2, 3]}'), NULL, '$.a', '$.c');
       {"b":2,"items":[1,2,3]}
      > SELECT _FUNC_(parse_json('{"a": 1, "b": 2, "c": 3, "items": [1, 2, 3]}'), '$.missing');
       {"a":1,"b":2,"c":3,"items":[1,2,3]}
      > SELECT _FUNC_(parse_json('{"a": 1, "b": 2, "c": 3, "items": [1, 2, 3]}'), '$.items[0]', '$.items[0]');
       {"a":1,"b":2,"c":3,"items":[3]}
      > SELECT _FUNC_(NULL, '$.a');
       NULL
  """,
  since = "4.3.0",
  group = "variant_funcs"
)
// scalastyle:on line.size.limit
case class VariantDelete(children: Seq[Expression])
  extends Expression with ExpectsInputTypes {

  override def dataType: DataType = VariantType

  /**
   * Only the variant child decides nullness because null paths are skipped; headOption.forall
   * gives true when there are no children.
   */
  override def nullable: Boolean = children.headOption.forall(_.nullable)

  override def inputTypes: Seq[AbstractDataType] =
    // The first child must be a variant and every later child a string; math.max keeps the fill
    // count at zero or more when children is empty.
    VariantType +: Seq.fill(math.max(children.length - 1, 0))(StringTypeWithCollation(supportsTrimCollation = true))

  override def checkInputDataTypes(): TypeCheckResult = {
    // With fewer than two children (no path) analysis throws here instead of returning a failed
    // TypeCheckResult.
    if (children.length < 2) {
      throw QueryCompilationErrors.wrongNumArgsError(
        prettyName, Seq("> 1"), children.length
      )
    }
    super.checkInputDataTypes()
  }

  private def variantChild: Expression = children.head
  private def pathChildren: Seq[Expression] = children.tail

  // Per-position path resolution, mirroring VariantInsert/VariantSet:
  //   - foldable string path -> pre-parsed once
  //   - non-foldable string path -> parsed per row at runtime
  //   - NULL foldable path -> arg is skipped (the variant stays unchanged)
  @transient private lazy val pathArgs: Seq[VariantDelete.DeletePathArg] =
    // flatMap drops the None that toPathArg returns for a constant NULL path, so children (v,
    // NULL, '$.a', '$.c') give two parsed entries.
    pathChildren.flatMap(VariantDelete.toPathArg)

  override def eval(input: InternalRow): Any = {
    val inputVariant = variantChild.eval(input).asInstanceOf[VariantVal]
    if (inputVariant == null) {
      return null
    }
    var current = inputVariant
    // Each deletion works on the previous result, so deleting '$.items[0]' twice from [1,2,3]
    // removes 1 and then 2, leaving [3].
    pathArgs.foreach {
      case p: VariantDelete.ParsedDeletePath =>
        current = VariantExpressionEvalUtils.deleteAtPath(current, p.javaSegments)
      case VariantDelete.DynamicDeletePath(expr) =>
        val pathVal = expr.eval(input).asInstanceOf[UTF8String]
        // A null per-row path skips only that step, and the variant keeps its current state.
        if (pathVal != null) {
          current = VariantExpressionEvalUtils.deleteAtPath(current, pathVal)
        }
    }
    current
  }

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    val cls = VariantExpressionEvalUtils.getClass.getName.stripSuffix("$")
    val variantValType = CodeGenerator.javaType(VariantType)
    val childCode = variantChild.genCode(ctx)

    // Holds the running variant inside the generated block, mirroring `current` in eval.
    val current = ctx.freshName("vdCurrent")
    // Each pathArg becomes Java statements in the same order as eval. A parsed path is passed as a
    // reference object, and its segments are read through javaSegments().
    val perPath = pathArgs.map {
      case p @ VariantDelete.ParsedDeletePath(_) =>
        val parsedArg = ctx.addReferenceObj("vdParsed", p)
        s"$current = $cls.deleteAtPath($current, $parsedArg.javaSegments());"
      case VariantDelete.DynamicDeletePath(expr) =>
        // This code is placed inside the non-null branch below, so a dynamic path is evaluated
        // only when the variant is not null, as in eval.
        val pCode = expr.genCode(ctx)
        s"""
           |${pCode.code}
           |if (!${pCode.isNull}) {
           |  $current = $cls.deleteAtPath($current, ${pCode.value});
           |}
         """.stripMargin
    }.mkString("\n")

    // ev.value starts at the default so that it is defined when the variant child is null.
    val code = code"""
      ${childCode.code}
      boolean ${ev.isNull} = ${childCode.isNull};
      $variantValType ${ev.value} = ${CodeGenerator.defaultValue(VariantType)};
      if (!${ev.isNull}) {
        $variantValType $current = ${childCode.value};
        $perPath
        ${ev.value} = $current;
      }
    """
    ev.copy(code = code)
  }

  override def prettyName: String = "variant_delete"

  override protected def withNewChildrenInternal(
    newChildren: IndexedSeq[Expression]
  ): VariantDelete = copy(newChildren)
}

object VariantDelete {
  /**
   * Sealed, so the matches in eval and doGenCode cover both cases.
   */
  sealed trait DeletePathArg
  /**
   * javaSegments is transient and lazy, so it is computed on first use and not serialized.
   */
  case class ParsedDeletePath(segments: Array[VariantPathSegment]) extends DeletePathArg {
    @transient lazy val javaSegments: Array[VariantBuilder.PathSegment] =
      VariantExpressionEvalUtils.toJavaSegments(segments)
  }
  case class DynamicDeletePath(expr: Expression) extends DeletePathArg

  /**
   * Resolve one path child to a `DeletePathArg`. Returns `None` when the argument is a
   * foldable NULL path (no-op at runtime), otherwise wraps either a pre-parsed form for
   * foldable string paths or a `DynamicDeletePath` that the interpreted/codegen branches
   * parse per row.
   */
  private[variant] def toPathArg(child: Expression): Option[DeletePathArg] = {
    // Constant path children are evaluated once here, with no input row.
    if (child.foldable) {
      val v = child.eval()
      if (v == null) None
      else {
        val pathStr = v.asInstanceOf[UTF8String].toString
        val segs = VariantExpressionEvalUtils.parseVariantPath(pathStr, "variant_delete")
        Some(ParsedDeletePath(segs))
      }
    } else {
      // Non-foldable paths stay unparsed, and deleteAtPath receives their per-row string.
      Some(DynamicDeletePath(child))
    }
  }
}
