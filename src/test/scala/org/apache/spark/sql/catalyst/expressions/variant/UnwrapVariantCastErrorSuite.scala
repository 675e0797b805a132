/*
 * Tests that UnwrapVariantCastError gives its second argument's value when the first is NULL. When
 * the first is a string, it instead raises INVALID_VARIANT_CAST with that string and the second
 * argument's type, without evaluating the second argument.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.scalatest.funsuite.AnyFunSuite

import example.FunctionsExample.{checked, str}
import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Literal}
import org.apache.spark.sql.types.{IntegerType, StringType}

class UnwrapVariantCastErrorSuite extends AnyFunSuite {
  test("gives the value without an error, and throws the cast error before evaluating it") {
    assert(checked(UnwrapVariantCastError(Literal(null, StringType), Literal(7, IntegerType)))
      .eval() == 7)
    // An unbound attribute fails if it is ever evaluated.
    val unevaluated = AttributeReference("v", IntegerType)
    val e = intercept[SparkException](
      checked(UnwrapVariantCastError(str("cannot cast"), unevaluated)).eval())
    assert(e.errorClass == "INVALID_VARIANT_CAST")
    // The type appears as its quoted SQL name.
    assert(e.messageParameters == Map("value" -> "cannot cast", "dataType" -> "\"INT\""))
  }
}
