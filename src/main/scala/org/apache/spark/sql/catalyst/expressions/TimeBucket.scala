/*
 * Computes a time bucket for a timestamp from a constant interval size and a constant origin
 * timestamp. The bucketing arithmetic itself lives in DateTimeUtils. checkInputDataTypes rejects a
 * size that is not constant or not positive, and an origin that is not constant or has a different
 * type from ts. Interpreted evaluation and generated code both branch on the size's interval type
 * to the same two helpers, passing the zone derived from ts's type.
 */
package org.apache.spark.sql.catalyst.expressions

import java.time.ZoneId

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions.Cast._
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.catalyst.util.DateTimeUtils._
import org.apache.spark.sql.types._

case class TimeBucket(
    bucketSize: Expression,
    ts: Expression,
    originTs: Expression,
    timeZoneId: Option[String] = None)
  extends TernaryExpression with ExpectsInputTypes with TimeZoneAwareExpression {

  def this(bucketSize: Expression, ts: Expression, originTs: Expression) =
    this(bucketSize, ts, originTs, None)

  /**
   * Any null input yields null, so nullSafeEval only ever sees non-null values.
   */
  override def nullIntolerant: Boolean = true

  /**
   * Transient and lazy, so it is rebuilt after deserialization; eval and codegen share this one
   * zone.
   */
  @transient
  private lazy val zoneIdInEval: ZoneId = zoneIdForType(ts.dataType)

  override def first: Expression = bucketSize
  override def second: Expression = ts
  override def third: Expression = originTs

  override def withTimeZone(timeZoneId: String): TimeBucket =
    copy(timeZoneId = Option(timeZoneId))

  /**
   * ts and origin may each be any timestamp type here; their equality is enforced separately in
   * checkInputDataTypes.
   */
  override def inputTypes: Seq[AbstractDataType] = Seq(
    TypeCollection(DayTimeIntervalType, YearMonthIntervalType),
    AnyTimestampType,
    AnyTimestampType)

  /**
   * The result keeps ts's type, so a TIMESTAMP_NTZ input gives a TIMESTAMP_NTZ bucket.
   */
  override def dataType: DataType = ts.dataType

  override def checkInputDataTypes(): TypeCheckResult = {
    val defaultCheck = super.checkInputDataTypes()
    if (defaultCheck.isFailure) {
      defaultCheck
    } else if (!bucketSize.foldable) {
      TypeCheckResult.DataTypeMismatch(
        errorSubClass = "NON_FOLDABLE_INPUT",
        messageParameters = Map(
          "inputName" -> toSQLId("bucketSize"),
          "inputType" -> toSQLType(bucketSize.dataType),
          "inputExpr" -> toSQLExpr(bucketSize)))
    } else {
      // Evaluating without a row is valid because the size is foldable; a null size skips the
      // range check.
      val bucketSizeValue = bucketSize.eval()
      if (bucketSizeValue != null) {
        // Day-time intervals are Long microseconds and year-month intervals are Int months, so a
        // size of 0 or -1 of either kind is rejected.
        val intervalEmpty = bucketSize.dataType match {
          case _: DayTimeIntervalType =>
            bucketSizeValue.asInstanceOf[Long] <= 0
          case _: YearMonthIntervalType =>
            bucketSizeValue.asInstanceOf[Int]<= 0
          case unexpected =>
            throw SparkException.internalError(s"Unexpected bucketSize type: $unexpected")
        }
        if (intervalEmpty) {
          return TypeCheckResult.DataTypeMismatch(
            errorSubClass = "VALUE_OUT_OF_RANGE",
            messageParameters = Map(
              "exprName" -> toSQLId("bucketSize"),
              "valueRange" -> "(0, inf)",
              "currentValue" -> toSQLValue(bucketSizeValue, bucketSize.dataType)))
        }
      }
      // The origin must be a constant of exactly ts's type, so TIMESTAMP with a TIMESTAMP_NTZ
      // origin fails; index 2 names the origin argument.
      if (!originTs.foldable) {
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "NON_FOLDABLE_INPUT",
          messageParameters = Map(
            "inputName" -> toSQLId("origin"),
            "inputType" -> toSQLType(originTs.dataType),
            "inputExpr" -> toSQLExpr(originTs)))
      } else if (ts.dataType != originTs.dataType) {
        TypeCheckResult.DataTypeMismatch(
          errorSubClass = "UNEXPECTED_INPUT_TYPE",
          messageParameters = Map(
            "paramIndex" -> ordinalNumber(2),
            "requiredType" -> toSQLType(ts.dataType),
            "inputSql" -> toSQLExpr(originTs),
            "inputType" -> toSQLType(originTs.dataType)))
      } else {
        TypeCheckResult.TypeCheckSuccess
      }
    }
  }

  override def nullSafeEval(
       bucketSizeVal: Any,
       tsVal: Any,
       originVal: Any): Any = {
    // Only the two interval types pass the type check, so the fallback case signals an internal
    // error.
    first.dataType match {
      case DayTimeIntervalType(_, _) => timeBucketDTInterval(
        bucketSizeVal.asInstanceOf[Long], tsVal.asInstanceOf[Long],
        originVal.asInstanceOf[Long], zoneIdInEval)
      case YearMonthIntervalType(_, _) => timeBucketYMInterval(
        bucketSizeVal.asInstanceOf[Int], tsVal.asInstanceOf[Long],
        originVal.asInstanceOf[Long], zoneIdInEval)
      case unexpected => throw SparkException.internalError(
        s"Unexpected bucketSize type: $unexpected")
    }
  }

  override def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    // Removing the trailing "$" from the object's class name lets the generated Java call its
    // static forwarders.
    val dtu = DateTimeUtils.getClass.getName.stripSuffix("$")
    // The zone is registered as a reference object, so generated code uses the same instance as
    // eval.
    val zid = ctx.addReferenceObj("zoneId", zoneIdInEval, classOf[ZoneId].getName)
    first.dataType match {
      case DayTimeIntervalType(_, _) => defineCodeGen(ctx, ev,
        (bucketSize, ts, origin) => s"$dtu.timeBucketDTInterval($bucketSize, $ts, $origin, $zid)")
      case YearMonthIntervalType(_, _) => defineCodeGen(ctx, ev,
        (bucketSize, ts, origin) => s"$dtu.timeBucketYMInterval($bucketSize, $ts, $origin, $zid)")
      case unexpected => throw SparkException.internalError(
        s"Unexpected bucketSize type: $unexpected")
    }
  }

  override def prettyName: String = "time_bucket"

  /**
   * The new children map in first, second, third order onto bucketSize, ts and originTs.
   */
  override protected def withNewChildrenInternal(
      newFirst: Expression,
      newSecond: Expression,
      newThird: Expression): TimeBucket = copy(bucketSize = newFirst, ts = newSecond, originTs = newThird)
}
