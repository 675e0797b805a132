/*
 * Builds several SQL expressions straight from literals, evaluates them with no query plan, and
 * prints each call beside its result; the test suites reuse its helpers. `checked` turns a refused
 * type check into a SparkException whose error class is DATATYPE_MISMATCH plus the check's
 * subclass. `build` adds a builder's declared defaults for the trailing parameters before
 * checking. `aggregate` drives an aggregate through per-partition update, merge and eval. `main`
 * runs time_bucket, unnest with ordinality, collect_union over two partitions, each variant
 * builder in turn, and then variant_delete.
 */
package example

import java.time.{Instant, LocalDateTime, ZoneOffset}
import java.time.temporal.ChronoUnit

import com.fasterxml.jackson.databind.ObjectMapper

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.{ExpressionBuilder, TypeCheckResult}
import org.apache.spark.sql.catalyst.expressions.{BoundReference, Expression, Literal, TimeBucket, Unnest}
import org.apache.spark.sql.catalyst.expressions.aggregate.CollectUnion
import org.apache.spark.sql.catalyst.expressions.variant._
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.{UTF8String, VariantVal}

/**
 * Does the engine's part for the module's SQL functions: builds each one, fills a builder's
 * declared defaults, checks input types, evaluates on literal inputs and prints the results.
 */
object FunctionsExample {
  /**
   * One Jackson mapper is shared by every `variant` call; it reads the JSON text into the tree
   * that the VariantVal is built from.
   */
  private val mapper = new ObjectMapper()

  /** A variant literal, as `parse_json(json)` gives it. */
  def variant(json: String): Literal = Literal(new VariantVal(mapper.readTree(json)), VariantType)

  /**
   * StringType literals hold UTF8String values, so the Scala string is converted first.
   */
  def str(s: String): Literal = Literal(UTF8String.fromString(s), StringType)

  /** Fails as the analyzer does when the input types are refused. */
  def checked[E <: Expression](expr: E): E = expr.checkInputDataTypes() match {
    // The subclass becomes the suffix of the error class, so VALUE_OUT_OF_RANGE is raised as
    // DATATYPE_MISMATCH.VALUE_OUT_OF_RANGE, which is the form the suites compare against.
    case TypeCheckResult.DataTypeMismatch(subClass, params) =>
      throw new SparkException(s"DATATYPE_MISMATCH.$subClass", params)
    // Every other check result returns the expression unchanged, so a caller can chain `.eval()`
    // onto the call.
    case _ => expr
  }

  /** Builds a function through its builder, with the defaults its signature declares filled in. */
  def build(builder: ExpressionBuilder, name: String, args: Expression*): Expression = {
    // Only the parameters after the given arguments can add defaults, and only those that declare
    // one. With three arguments and a four-parameter signature, drop(3) leaves the fourth
    // parameter. A builder without a signature adds nothing.
    val defaults = builder.functionSignature.toSeq
      .flatMap(_.parameters.drop(args.length).flatMap(_.default))
    // The check runs on the built expression, so refused argument types fail here, before any
    // evaluation.
    checked(builder.build(name, args ++ defaults))
  }

  /**
   * Runs an aggregate as the engine does: one buffer per partition of input rows, the buffers
   * merged, then the result evaluated.
   */
  def aggregate(agg: CollectUnion, partitions: Seq[Seq[InternalRow]]): Any =
    // Each partition folds its rows into its own fresh buffer, and the buffers are then merged
    // pairwise. `reduce` needs at least one partition. Called as in `main`, this gives two
    // buffers, one for the first two rows and one for the last.
    agg.eval(partitions.map(_.foldLeft(agg.createAggregationBuffer())(agg.update)).reduce(agg.merge))

  /**
   * Prints a null result as NULL, the way SQL shows it.
   */
  private def show(call: String, result: Any): Unit =
    println(s"$call => ${if (result == null) "NULL" else result}")

  private def micros(ts: String): Long =
    // Reads the text as a UTC wall-clock time, so "1970-01-01T00:00:01" gives 1000000.
    ChronoUnit.MICROS.between(Instant.EPOCH, LocalDateTime.parse(ts).toInstant(ZoneOffset.UTC))

  /**
   * The values must already be in internal form, for example UTF8String for strings, as `main`
   * passes them.
   */
  private def array(t: DataType, values: Any*): Literal =
    Literal(new GenericArrayData(values.toArray), ArrayType(t))

  def main(args: Array[String]): Unit = {
    // 15 * 60 * 1000000 is fifteen minutes in microseconds, held in a day-to-second interval. The
    // zone is set before the check. From a midnight origin, 10:37:12 falls in the bucket that
    // starts at 10:30:00.
    val bucket = checked(new TimeBucket(Literal(15 * 60 * 1000000L, DayTimeIntervalType(0, 3)),
      Literal(micros("2024-01-01T10:37:12"), TimestampType),
      Literal(micros("2024-01-01T00:00:00"), TimestampType)).withTimeZone("UTC"))
    // The result is microseconds since the epoch, and is turned into an Instant only for printing.
    val start = bucket.eval().asInstanceOf[Long]
    show("time_bucket(INTERVAL '15' MINUTE, TIMESTAMP '2024-01-01 10:37:12', " +
      "TIMESTAMP '2024-01-01 00:00:00')", Instant.EPOCH.plus(start, ChronoUnit.MICROS))

    // The `true` flag adds the ordinality column. The two-element string array is padded with null
    // in the third row.
    val unnest = checked(Unnest(Seq(array(IntegerType, 1, 2, 3),
      array(StringType, UTF8String.fromString("a"), UTF8String.fromString("b"))), true))
    show("unnest(array(1, 2, 3), array('a', 'b')) WITH ORDINALITY",
      unnest.eval().iterator.mkString(" "))

    // Reads the array from column 0 of each row; the column may be null.
    val union = checked(new CollectUnion(BoundReference(0, ArrayType(IntegerType), true)))
    val rows = Seq(Seq(1, 2), Seq(2, 3), Seq(1)).map(a => InternalRow(new GenericArrayData(a.toArray)))
    // The first two rows form one partition and the last row another, so the merge step runs; the
    // distinct union is 1, 2 and 3.
    show("collect_union(col) FROM VALUES (array(1, 2)), (array(2, 3)), (array(1))",
      aggregate(union, Seq(rows.take(2), rows.drop(2))))

    val one = Literal(1, IntegerType)
    // Each entry gives only the leading arguments; `build` supplies any declared trailing
    // defaults.
    val calls: Seq[(String, ExpressionBuilder, Seq[Expression])] = Seq(
      ("variant_insert", VariantInsertExpressionBuilder, Seq(variant("""["a","b"]"""), str("$[5]"),
        str("z"))),
      ("try_variant_insert", TryVariantInsertExpressionBuilder, Seq(variant("""{"a": 1}"""),
        str("$.a"), one)),
      ("variant_set", VariantSetExpressionBuilder, Seq(variant("""{"a": {"b": 1}}"""),
        str("$.a.c.d"), one)),
      ("try_variant_set", TryVariantSetExpressionBuilder, Seq(variant("""{"a": 1}"""),
        str("$.a.b"), one)),
      ("variant_array_append", VariantArrayAppendExpressionBuilder, Seq(variant("""{"a": [1]}"""),
        str("$.a"), variant("[2, 3]"))),
      ("try_variant_array_append", TryVariantArrayAppendExpressionBuilder,
        Seq(variant("""{"a": 1}"""), str("$.a"), one)),
      ("variant_strip_nulls", VariantStripNullsExpressionBuilder,
        Seq(variant("""{"a": {"b": null, "c": [1, null]}}"""))))
    for ((name, builder, args) <- calls) {
      // The printed call is built from each argument's SQL text, so it shows the arguments as
      // given.
      show(s"$name(${args.map(_.sql).mkString(", ")})", build(builder, name, args: _*).eval())
    }

    // VariantDelete is built directly from its argument list (the variant first, then the paths),
    // so no defaults are added. The NULL path is passed along with the two real paths.
    val deleteArgs = Seq(variant("""{"a": 1, "items": [1, 2, 3]}"""), Literal(null, StringType),
      str("$.a"), str("$.items[0]"))
    show(s"variant_delete(${deleteArgs.map(_.sql).mkString(", ")})",
      checked(VariantDelete(deleteArgs)).eval())
  }
}
