package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.expressions._

// scalastyle:off line.size.limit
@ExpressionDescription(
  usage = "_FUNC_(v, path, val) - Appends a value to the array in a variant at the given JSONPath location. Returns the variant unchanged if a path key or index is absent. Throws an error if a path segment hits a value of an incompatible type or the target is not an array. Returns NULL if any argument is NULL.",
  arguments = """
    Arguments:
      * v - A variant value to mutate.
      * path - A string expression evaluating to a JSONPath identifying the target array. A valid
          path should start with `$` and is followed by zero or more segments like `[123]`, `.name`,
          `['name']`, or `["name"]`.
      * val - Any expression castable to variant.
  """,
  examples = """
    Examples:
      > SELECT _FUNC_(parse_json('[1, 2, 3]'), '$', 4);
       [1,2,3,4]
      > SELECT _FUNC_(parse_json('{"a": [1, 2]}'), '$.a', 3);
       {"a":[1,2,3]}
      > SELECT _FUNC_(parse_json('[1]'), '$', parse_json('[2, 3]'));
       [1,[2,3]]
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.missing', 2);
       {"a":1}
      > SELECT _FUNC_(parse_json('[1, 2]'), '$', parse_json('null'));
       [1,2,null]
      > SELECT _FUNC_(parse_json('[1, 2]'), '$', null);
       NULL
  """,
  since = "4.3.0",
  group = "variant_funcs")
// scalastyle:on line.size.limit
object VariantArrayAppendExpressionBuilder extends VariantArrayAppendExpressionBuilderBase(true)
