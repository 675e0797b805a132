/*
 * Registers variant_strip_nulls with an optional named include_arrays argument that defaults to
 * true, and builds VariantStripNulls from the two resolved arguments.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.analysis.ExpressionBuilder
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{FunctionSignature, InputParameter}
import org.apache.spark.sql.types.BooleanType

// scalastyle:off line.size.limit
@ExpressionDescription(
  usage = "_FUNC_(v[, include_arrays]) - Recursively removes object fields and array elements whose value is a variant null, unless `include_arrays` is false, in which case null array elements are kept. Returns NULL if any argument is NULL.",
  arguments = """
    Arguments:
      * v - The variant value to strip.
      * include_arrays - An optional boolean (default true). Must be a constant.
  """,
  examples = """
    Examples:
      > SELECT _FUNC_(parse_json('{"a": 1, "b": null, "c": 3}'));
       {"a":1,"c":3}
      > SELECT _FUNC_(parse_json('[1, null, 3]'));
       [1,3]
      > SELECT _FUNC_(parse_json('{"a": {"b": null, "c": [1, null]}}'));
       {"a":{"c":[1]}}
      > SELECT _FUNC_(parse_json('{"a": [1, null], "b": null}'), false);
       {"a":[1,null]}
      > SELECT _FUNC_(parse_json('{"a": null}'));
       {}
      > SELECT _FUNC_(parse_json('null'));
       null
      > SELECT _FUNC_(NULL);
       NULL
  """,
  since = "4.3.0",
  group = "variant_funcs")
// scalastyle:on line.size.limit
object VariantStripNullsExpressionBuilder extends ExpressionBuilder {
  override def functionSignature: Option[FunctionSignature] = {
    val vArg = InputParameter("v")
    // Because the default is true, an omitted flag also strips null array elements: [1, null, 3]
    // becomes [1,3]. Passing false keeps them, so {"a":[1,null],"b":null} becomes {"a":[1,null]}.
    val includeArraysArg = InputParameter(
      "include_arrays",
      Some(Literal.create(true, BooleanType)))
    Some(FunctionSignature(Seq(vArg, includeArraysArg)))
  }
  override def build(funcName: String, expressions: Seq[Expression]): Expression = {
    // The signature always supplies both arguments, so this assert only guards arity; any other
    // size is an assertion failure, not a SQL error.
    assert(expressions.size == 2)
    // Arguments arrive in signature order: the variant first, then the flag.
    VariantStripNulls(expressions(0), expressions(1))
  }
}
