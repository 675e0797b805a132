/*
 * Tests Unnest on literal arrays: arrays are paired by position, shorter ones padded with nulls,
 * rows optionally numbered, fields named, null and empty arrays handled, and bad arguments refused
 * through the shared `checked`.
 */
package org.apache.spark.sql.catalyst.expressions

import org.scalatest.funsuite.AnyFunSuite

import example.FunctionsExample.checked
import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._

class UnnestSuite extends AnyFunSuite {
  private def array(t: DataType, values: Any*) =
    // A single null value makes the whole literal null, so `array(IntegerType, null)` is a NULL
    // array, not an array holding one null.
    Literal(if (values == Seq(null)) null else new GenericArrayData(values.toArray), ArrayType(t))

  private def rows(u: Unnest): Seq[Seq[Any]] =
    // Each produced row is read as a GenericInternalRow, and its values are compared as a plain
    // sequence.
    u.eval().iterator.map(_.asInstanceOf[GenericInternalRow].values.toSeq).toSeq

  test("unnest puts arrays side by side, pads the shorter ones and numbers the rows") {
    val u = checked(Unnest(Seq(array(IntegerType, 1, 2, 3), array(StringType, "a")), true))
    // The longest array sets the row count to three. The second column is null after "a", and the
    // ordinality counts from 1 as a Long.
    assert(rows(u) == Seq(Seq(1, "a", 1L), Seq(2, null, 2L), Seq(3, null, 3L)))
    // Several arrays give fields col0, col1 and so on by position. The ordinality field is never
    // null.
    assert(u.elementSchema == StructType(Seq(StructField("col0", IntegerType, true),
      StructField("col1", StringType, true), StructField("ordinality", LongType, false))))
  }

  test("unnest of one array names its field col and gives no rows for null or empty arrays") {
    val one = Unnest(Seq(Literal(new GenericArrayData(Array(1)), ArrayType(IntegerType, false))),
      false)
    // The field is not nullable here because the array type declares no null elements.
    assert(one.elementSchema == StructType(Seq(StructField("col", IntegerType, false))))
    assert(rows(one) == Seq(Seq(1)))
    // A NULL array and an empty array together produce no rows.
    assert(rows(Unnest(Seq(array(IntegerType, null), array(IntegerType)), true)).isEmpty)
  }

  test("unnest refuses no argument and a non-array argument") {
    assert(intercept[SparkException](checked(Unnest(Nil, false))).errorClass == "WRONG_NUM_ARGS")
    val e = intercept[SparkException](
      checked(Unnest(Seq(array(IntegerType, 1), Literal(1, IntegerType)), false)))
    assert(e.errorClass == "DATATYPE_MISMATCH.UNEXPECTED_INPUT_TYPE")
    assert(e.messageParameters("paramIndex") == "second")
  }
}
