/*
 * Tests collect_union by running it through the shared `aggregate` over two partitions. It covers
 * the distinct union, the folding of NaN and -0.0 (also inside nested arrays), binary elements
 * compared by content, null handling with and without `ignoreNulls`, and the type-check errors.
 */
package org.apache.spark.sql.catalyst.expressions.aggregate

import org.scalatest.funsuite.AnyFunSuite

import example.FunctionsExample.{aggregate, checked}
import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.BoundReference
import org.apache.spark.sql.catalyst.util.{ArrayData, GenericArrayData}
import org.apache.spark.sql.types._

class CollectUnionSuite extends AnyFunSuite {
  /**
   * Nulls are ignored unless a test asks for `collectWith(false, ...)`.
   */
  private def collect(t: DataType, arrays: Seq[Any]*): Seq[Any] = collectWith(true, t, arrays: _*)

  /** Each array is one row; the rows are split in two partitions. */
  private def collectWith(ignoreNulls: Boolean, t: DataType, arrays: Seq[Any]*): Seq[Any] = {
    val agg = checked(CollectUnion(BoundReference(0, ArrayType(t), nullable = true),
      ignoreNulls = ignoreNulls))
    // A null Scala sequence becomes a NULL array in the row.
    val rows = arrays.map(a => InternalRow(if (a == null) null else new GenericArrayData(a.toArray)))
    // The first row forms one partition and the rest the other, so the merge of two buffers is
    // always exercised.
    val result = aggregate(agg, Seq(rows.take(1), rows.drop(1)))
    result.asInstanceOf[GenericArrayData].array.toSeq
  }

  test("collect_union gives the distinct union of the arrays") {
    val result = collect(IntegerType, Seq(1, 2), Seq(2, 3), Seq(1))
    // The order of the result is not fixed, so it is compared as a set, with the length confirming
    // there are no duplicates.
    assert(result.length == 3 && result.toSet == Set(1, 2, 3))
  }

  test("NaN and -0.0 collapse to one value, also inside arrays") {
    val doubles = collect(DoubleType, Seq(Double.NaN, 0.0d), Seq(-0.0d, Double.NaN))
    assert(doubles.map(_.toString).sorted == Seq("0.0", "NaN"))
    val floats = collect(FloatType, Seq(-0.0f, Float.NaN), Seq(0.0f))
    assert(floats.map(_.toString).sorted == Seq("0.0", "NaN"))
    def arr(d: Double) = new GenericArrayData(Array(d))
    // The four single-element arrays must collapse to just two distinct arrays.
    val nested = collect(ArrayType(DoubleType), Seq(arr(-0.0d), arr(Double.NaN)), Seq(arr(0.0d)),
      Seq(arr(java.lang.Double.longBitsToDouble(0x7ff8000000000001L))))
    assert(nested.map(_.asInstanceOf[ArrayData].get(0, DoubleType).toString).sorted ==
      Seq("0.0", "NaN"))
  }

  test("binary elements compare by content") {
    val result = collect(BinaryType, Seq(Array[Byte](1, 2)), Seq(Array[Byte](1, 2), Array[Byte](3)))
    // Byte arrays compare by reference, so they are turned into sequences before being compared.
    assert(result.map(_.asInstanceOf[Array[Byte]].toSeq).toSet == Set(Seq[Byte](1, 2), Seq[Byte](3)))
  }

  test("nulls are dropped unless respected, then kept once; a null array adds nothing") {
    // The null inside Seq(1, null) and the lone null are dropped, and the NULL array adds nothing,
    // which leaves only 1.
    assert(collect(IntegerType, Seq(1, null), null, Seq(null)) == Seq(1))
    val kept = collectWith(false, IntegerType, Seq(1, null), null, Seq(null))
    // When nulls are respected, the two nulls from the arrays are kept as one.
    assert(kept.count(_ == null) == 1 && kept.contains(1) && kept.length == 2)
  }

  test("collect_union refuses arrays of maps and non-arrays") {
    def error(t: DataType) =
      intercept[SparkException](checked(CollectUnion(BoundReference(0, t, true)))).errorClass
    // An array of maps has a refused element type; a plain integer is not an array at all, so it
    // fails with a different subclass.
    assert(error(ArrayType(MapType(StringType, IntegerType))) ==
      "DATATYPE_MISMATCH.UNSUPPORTED_INPUT_TYPE")
    assert(error(IntegerType) == "DATATYPE_MISMATCH.UNEXPECTED_INPUT_TYPE")
  }
}
