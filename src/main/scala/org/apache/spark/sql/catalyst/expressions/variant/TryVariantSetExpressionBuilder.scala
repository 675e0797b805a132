package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.expressions._

// scalastyle:off line.size.limit
@ExpressionDescription(
  usage = "_FUNC_(v, path, val[, create_if_missing]) - Sets or upserts a value in a variant at the given JSONPath location. An existing object field or array element at the target is replaced. A missing field, array index, or intermediate path is created, unless `create_if_missing` is false, in which case the variant is left unchanged. Returns NULL if a path segment hits a value of an incompatible type, or if any argument is NULL.",
  arguments = """
    Arguments:
      * v - A variant value to mutate.
      * path - A string expression evaluating to a JSONPath identifying the set target. A valid
          path should start with `$` and is followed by one or more segments like `[123]`,
          `.name`, `['name']`, or `["name"]`. The root path `$` is not allowed.
      * val - Any expression castable to variant.
      * create_if_missing - An optional boolean (default true). Must be a constant.
  """,
  examples = """
    Examples:
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.a', 2);
       {"a":2}
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.b', 3);
       {"a":1,"b":3}
      > SELECT _FUNC_(parse_json('{"a": {"b": 1}}'), '$.a.c.d', 2);
       {"a":{"b":1,"c":{"d":2}}}
      > SELECT _FUNC_(parse_json('["a","b","c"]'), '$[1]', 'z');
       ["a","z","c"]
      > SELECT _FUNC_(parse_json('["a","b","c"]'), '$[5]', 'z');
       ["a","b","c",null,null,"z"]
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.b', 2, false);
       {"a":1}
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.a.b', 2);
       NULL
      > SELECT _FUNC_(parse_json('{"a": 1}'), '$.a', null);
       NULL
  """,
  since = "4.3.0",
  group = "variant_funcs")
// scalastyle:on line.size.limit
object TryVariantSetExpressionBuilder extends VariantSetExpressionBuilderBase(false)
