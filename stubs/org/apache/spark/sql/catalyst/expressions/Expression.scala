// Stand-in of the engine's expressions: interpreted evaluation, the shapes the module extends,
// and the input type check of ExpectsInputTypes. Generated code is never compiled or run here.
package org.apache.spark.sql.catalyst.expressions

import java.time.{ZoneId, ZoneOffset}

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions.codegen.{Block, CodegenContext, CodegenFallback, ExprCode}
import org.apache.spark.sql.catalyst.trees._
import org.apache.spark.sql.errors.QueryErrorsBase
import org.apache.spark.sql.types._

abstract class Expression extends TreeNode[Expression] {
  def dataType: DataType
  def nullable: Boolean
  def foldable: Boolean = false
  def nullIntolerant: Boolean = false
  def eval(input: InternalRow = InternalRow.empty): Any
  def checkInputDataTypes(): TypeCheckResult = TypeCheckResult.TypeCheckSuccess
  def prettyName: String = nodeName.toLowerCase
  def sql: String = s"$prettyName(${children.map(_.sql).mkString(", ")})"

  protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode

  /**
   * Calls doGenCode at once with fresh names, while Spark first reuses any result from
   * subexpression elimination.
   */
  def genCode(ctx: CodegenContext): ExprCode =
    doGenCode(ctx, ExprCode(Block(""), ctx.freshName("isNull"), ctx.freshName("value")))

  override def toString: String = s"$prettyName(${stringArgs.mkString(", ")})"
}

abstract class LeafExpression extends Expression with LeafLike[Expression] with CodegenFallback

abstract class BinaryExpression extends Expression with BinaryLike[Expression]

/** A NULL child gives NULL; otherwise the non-null values go to `nullSafeEval`. */
abstract class TernaryExpression extends Expression with TernaryLike[Expression] {
  override def nullable: Boolean = children.exists(_.nullable)

  override def eval(input: InternalRow): Any = {
    val values = children.iterator.map(_.eval(input)).takeWhile(_ != null).toIndexedSeq
    if (values.length < 3) null else nullSafeEval(values(0), values(1), values(2))
  }

  protected def nullSafeEval(input1: Any, input2: Any, input3: Any): Any

  protected def defineCodeGen(
      ctx: CodegenContext, ev: ExprCode, f: (String, String, String) => String): ExprCode =
    nullSafeCodeGen(ctx, ev, (a, b, c) => s"${ev.value} = ${f(a, b, c)};")

  /**
   * Joins the children's code and f with no null checks and never sets isNull, whereas Spark runs
   * f only when no child is null.
   */
  protected def nullSafeCodeGen(
      ctx: CodegenContext, ev: ExprCode, f: (String, String, String) => String): ExprCode = {
    val c = children.map(_.genCode(ctx))
    ev.copy(code = Block(c.map(_.code).mkString("\n") + "\n" + f(c(0).value, c(1).value, c(2).value)))
  }
}

/** A NULL child gives NULL; otherwise the non-null values go to `nullSafeEval`. */
abstract class QuaternaryExpression extends Expression with QuaternaryLike[Expression] {
  override def nullable: Boolean = children.exists(_.nullable)

  override def eval(input: InternalRow): Any = {
    val values = children.iterator.map(_.eval(input)).takeWhile(_ != null).toIndexedSeq
    if (values.length < 4) null else nullSafeEval(values(0), values(1), values(2), values(3))
  }

  protected def nullSafeEval(input1: Any, input2: Any, input3: Any, input4: Any): Any

  protected def nullSafeCodeGen(
      ctx: CodegenContext, ev: ExprCode, f: (String, String, String, String) => String): ExprCode = {
    val c = children.map(_.genCode(ctx))
    ev.copy(code = Block(c.map(_.code).mkString("\n") + "\n" +
      f(c(0).value, c(1).value, c(2).value, c(3).value)))
  }
}

/** Each child must be accepted by the input type at its position. */
trait ExpectsInputTypes extends Expression with QueryErrorsBase {
  def inputTypes: Seq[AbstractDataType]

  override def checkInputDataTypes(): TypeCheckResult =
    children.zip(inputTypes).zipWithIndex.collectFirst {
      case ((e, t), i) if !t.acceptsType(e.dataType) =>
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "UNEXPECTED_INPUT_TYPE",
          messageParameters = Map(
            "paramIndex" -> ordinalNumber(i),
            "requiredType" -> toSQLType(t),
            "inputSql" -> toSQLExpr(e),
            "inputType" -> toSQLType(e.dataType)))
    }.getOrElse(TypeCheckResult.TypeCheckSuccess)
}

/** TIMESTAMP values are read in the expression's zone; TIMESTAMP_NTZ values in UTC. */
trait TimeZoneAwareExpression extends Expression {
  def timeZoneId: Option[String]
  def withTimeZone(timeZoneId: String): TimeZoneAwareExpression
  /**
   * Parsed with ZoneId.of alone, so short ids such as PST fail here but work in Spark, which maps
   * them through ZoneId.SHORT_IDS.
   */
  @transient lazy val zoneId: ZoneId = ZoneId.of(timeZoneId.get)

  def zoneIdForType(dataType: DataType): ZoneId = dataType match {
    case TimestampNTZType => ZoneOffset.UTC
    case _ => zoneId
  }
}

/** Produces rows of `elementSchema` instead of a single value. */
trait Generator extends Expression {
  def elementSchema: StructType
  override def dataType: DataType = ArrayType(elementSchema)
  override def nullable: Boolean = false
  override def eval(input: InternalRow): IterableOnce[InternalRow]
}

/** Evaluates through `replacement`. */
trait RuntimeReplaceable extends Expression {
  def replacement: Expression
  override def dataType: DataType = replacement.dataType
  override def nullable: Boolean = replacement.nullable
  /**
   * Runs the replacement directly; in Spark such an expression is swapped for its replacement
   * before execution, and evaluating it throws.
   */
  override def eval(input: InternalRow): Any = replacement.eval(input)
  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode =
    replacement.genCode(ctx)
}

object Cast extends QueryErrorsBase

case class Literal(value: Any, dataType: DataType) extends LeafExpression {
  override def foldable: Boolean = true
  override def nullable: Boolean = value == null
  override def eval(input: InternalRow): Any = value
  override def sql: String = value match {
    case null => "NULL"
    case s: org.apache.spark.unsafe.types.UTF8String => s"'$s'"
    case v => v.toString
  }
  override def toString: String = String.valueOf(value)
}

object Literal {
  def create(value: Any, dataType: DataType): Literal = Literal(value, dataType)
}

case class BoundReference(ordinal: Int, dataType: DataType, nullable: Boolean)
  extends LeafExpression {
  override def eval(input: InternalRow): Any = input.get(ordinal, dataType)
  override def sql: String = s"input[$ordinal]"
}

class ExpressionDescription(
    usage: String = "",
    arguments: String = "",
    examples: String = "",
    note: String = "",
    group: String = "",
    since: String = "") extends scala.annotation.StaticAnnotation
