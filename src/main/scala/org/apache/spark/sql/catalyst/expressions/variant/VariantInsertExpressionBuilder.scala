package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.expressions._

// scalastyle:off line.size.limit
@ExpressionDescription(
  usage = "_FUNC_(v, path, val) - Inserts a value into a variant at the given JSONPath location. An object path adds a new field (error if it already exists); an array path inserts at the index, shifting later elements right. Missing intermediate keys are created. Throws an error if a path segment hits a value of an incompatible type. Returns NULL if any argument is NULL.",
  arguments = """
    Arguments:
      * v - A variant value to mutate.
      * path - A string expression evaluating to a JSONPath identifying the insertion target. A
          valid path should start with `$` and is followed by one or more segments like `[123]`,
          `.name`, `['name']`, or `["name"]`. The root path `$` is not allowed.
      * val - Any expression castable to variant.
  """,
  examples = """
    Examples:
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.b', 2);
       {"a":1,"b":2}
      > SELECT _FUNC_(parse_json('{}'), '$.a.b', 1);
       {"a":{"b":1}}
      > SELECT _FUNC_(parse_json('["a","b","c"]'), '$[1]', 'z');
       ["a","z","b","c"]
      > SELECT _FUNC_(parse_json('["a","b"]'), '$[5]', 'z');
       ["a","b",null,null,null,"z"]
      > SELECT _FUNC_(parse_json('{}'), '$.a', parse_json('{"x":1}'));
       {"a":{"x":1}}
      > SELECT _FUNC_(parse_json('{}'), '$.a', parse_json('null'));
       {"a":null}
      > SELECT _FUNC_(parse_json('{}'), '$.a', null);
       NULL
  """,
  since = "4.3.0",
  group = "variant_funcs")
// scalastyle:on line.size.limit
object VariantInsertExpressionBuilder extends VariantInsertExpressionBuilderBase(true)
