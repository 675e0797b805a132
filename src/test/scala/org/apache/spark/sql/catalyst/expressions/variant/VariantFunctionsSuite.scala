/*
 * Tests the variant mutation functions through their builders, plus VariantDelete, comparing
 * results as compact JSON text. It covers insert, set, array append, delete and strip_nulls; the
 * try forms giving NULL where the plain forms throw; path parse errors; and paths read per row.
 * Builder cases go through the shared `build`, so trailing defaults are filled in as in the
 * program.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.scalatest.funsuite.AnyFunSuite

import example.FunctionsExample._
import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.ExpressionBuilder
import org.apache.spark.sql.catalyst.expressions.{BoundReference, Expression, Literal}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

class VariantFunctionsSuite extends AnyFunSuite {
  /**
   * Each case pairs the arguments (JSON text, path, then the rest) with the expected JSON, or null
   * for SQL NULL.
   */
  private type Cases = Seq[(Seq[Any], String)]

  /**
   * Expressions pass through as they are, and a Scala null becomes a NullType literal; any other
   * value type fails to match.
   */
  private def lit(x: Any): Expression = x match {
    case e: Expression => e
    case i: Int => Literal(i, IntegerType)
    case b: Boolean => Literal(b, BooleanType)
    case s: String => str(s)
    case null => Literal(null, NullType)
  }

  /** The result as JSON, or null for a SQL NULL. */
  private def result(e: Expression, row: InternalRow = InternalRow.empty): String =
    // A non-null result is rendered with its toString, which the cases expect to be compact JSON.
    Option(e.eval(row)).map(_.toString).orNull

  /** Builds `name` on (parse_json(json), path, rest...) for each case and checks its result. */
  private def check(builder: ExpressionBuilder, name: String, cases: Cases): Unit =
    // A case needs at least the JSON and the path; extra values become literal arguments.
    cases.foreach { case (json +: path +: rest, expected) =>
      val args = variant(json.toString) +: str(path.toString) +: rest.map(lit)
      val e = build(builder, name, args: _*)
      assert(result(e) == expected, s"$name($json, $path, $rest)")
    }

  private def failure(e: => Any): SparkException = intercept[SparkException](e)

  /**
   * "$.a.b" on {} creates the missing parent a. "$[1]" shifts later elements right. "$[5]" on two
   * elements pads indexes 2 to 4 with null. A SQL NULL value makes the whole result NULL.
   */
  private val insertExamples: Cases = Seq(
    Seq("""{"a": 1}""", "$.b", 2) -> """{"a":1,"b":2}""",
    Seq("{}", "$.a.b", 1) -> """{"a":{"b":1}}""",
    Seq("""["a","b","c"]""", "$[1]", "z") -> """["a","z","b","c"]""",
    Seq("""["a","b"]""", "$[5]", "z") -> """["a","b",null,null,null,"z"]""",
    Seq("{}", "$.a", null) -> null)

  /**
   * A missing field is created, along with missing parents such as c. "$[5]" on three elements
   * pads indexes 3 and 4. A fourth argument of false stops creation and returns the input
   * unchanged.
   */
  private val setExamples: Cases = Seq(
    Seq("""{"a": 1}""", "$.a", 2) -> """{"a":2}""",
    Seq("""{"a": 1}""", "$.b", 3) -> """{"a":1,"b":3}""",
    Seq("""{"a": {"b": 1}}""", "$.a.c.d", 2) -> """{"a":{"b":1,"c":{"d":2}}}""",
    Seq("""["a","b","c"]""", "$[1]", "z") -> """["a","z","c"]""",
    Seq("""["a","b","c"]""", "$[5]", "z") -> """["a","b","c",null,null,"z"]""",
    Seq("""{"a": 1}""", "$.b", 2, false) -> """{"a":1}""",
    Seq("""{"a": 1}""", "$.a", null) -> null)

  /**
   * "$" targets the root. A variant value is appended as one nested element. A missing key returns
   * the input unchanged.
   */
  private val appendExamples: Cases = Seq(
    Seq("[1, 2, 3]", "$", 4) -> "[1,2,3,4]",
    Seq("""{"a": [1, 2]}""", "$.a", 3) -> """{"a":[1,2,3]}""",
    Seq("[1]", "$", variant("[2, 3]")) -> "[1,[2,3]]",
    Seq("""{"a": 1}""", "$.missing", 2) -> """{"a":1}""",
    Seq("[1, 2]", "$", null) -> null)

  test("variant_insert") {
    check(VariantInsertExpressionBuilder, "variant_insert", insertExamples ++ Seq(
      Seq("{}", "$.a", variant("""{"x":1}""")) -> """{"a":{"x":1}}""",
      Seq("{}", "$.a", variant("null")) -> """{"a":null}"""))
  }

  test("try_variant_insert") {
    check(TryVariantInsertExpressionBuilder, "try_variant_insert", insertExamples ++ Seq(
      Seq("""{"a": 1}""", "$.a", 2) -> null,
      Seq("""{"a": 1}""", "$.a.b", 2) -> null))
  }

  test("variant_set") {
    check(VariantSetExpressionBuilder, "variant_set", setExamples :+
      Seq("""{"a": 1}""", "$.a", variant("null")) -> """{"a":null}""")
  }

  test("try_variant_set") {
    check(TryVariantSetExpressionBuilder, "try_variant_set", setExamples :+
      Seq("""{"a": 1}""", "$.a.b", 2) -> null)
  }

  test("variant_array_append") {
    check(VariantArrayAppendExpressionBuilder, "variant_array_append", appendExamples :+
      Seq("[1, 2]", "$", variant("null")) -> "[1,2,null]")
  }

  test("try_variant_array_append") {
    check(TryVariantArrayAppendExpressionBuilder, "try_variant_array_append", appendExamples :+
      Seq("""{"a": 1}""", "$.a", 2) -> null)
  }

  test("variant_delete") {
    val v = variant("""{"a": 1, "b": 2, "c": 3, "items": [1, 2, 3]}""")
    def delete(paths: Expression*) = result(checked(VariantDelete(paths)))
    // The NULL path is skipped, and the others are removed.
    assert(delete(v, Literal(null, StringType), str("$.a"), str("$.c")) ==
      """{"b":2,"items":[1,2,3]}""")
    assert(delete(v, str("$.missing")) == """{"a":1,"b":2,"c":3,"items":[1,2,3]}""")
    // Paths apply in order: the second "$.items[0]" sees [2,3] and removes the 2.
    assert(delete(v, str("$.items[0]"), str("$.items[0]")) ==
      """{"a":1,"b":2,"c":3,"items":[3]}""")
    // A NULL variant gives NULL.
    assert(delete(Literal(null, VariantType), str("$.a")) == null)
  }

  test("variant_strip_nulls") {
    def strip(args: Expression*) = result(build(VariantStripNullsExpressionBuilder,
      "variant_strip_nulls", args: _*))
    // Nested object fields holding null go at every depth, an object left empty stays as {}, and a
    // top-level null is kept.
    Seq(
      """{"a": 1, "b": null, "c": 3}""" -> """{"a":1,"c":3}""",
      "[1, null, 3]" -> "[1,3]",
      """{"a": {"b": null, "c": [1, null]}}""" -> """{"a":{"c":[1]}}""",
      """{"a": null}""" -> "{}",
      "null" -> "null"
    ).foreach { case (json, expected) => assert(strip(variant(json)) == expected, json) }
    // With false as the second argument, array nulls are kept but object fields holding null are
    // still removed; the one-argument cases above show that the default strips array nulls.
    assert(strip(variant("""{"a": [1, null], "b": null}"""), lit(false)) == """{"a":[1,null]}""")
    assert(strip(Literal(null, VariantType)) == null)
  }

  test("the try forms give NULL where the plain forms fail, naming the function and the path") {
    // In each case the plain form fails with the given condition, and the try form, named with the
    // "try_" prefix, gives NULL.
    Seq(
      (VariantInsertExpressionBuilder, TryVariantInsertExpressionBuilder, "variant_insert",
        Seq("""{"a": 1}""", "$.a", 2), "VARIANT_FIELD_ALREADY_EXISTS"),
      (VariantInsertExpressionBuilder, TryVariantInsertExpressionBuilder, "variant_insert",
        Seq("[1]", "$.a", 2), "VARIANT_PATH_TYPE_MISMATCH"),
      (VariantSetExpressionBuilder, TryVariantSetExpressionBuilder, "variant_set",
        Seq("""{"a": 1}""", "$.a[0]", 2), "VARIANT_PATH_TYPE_MISMATCH"),
      (VariantArrayAppendExpressionBuilder, TryVariantArrayAppendExpressionBuilder,
        "variant_array_append", Seq("""{"a": 1}""", "$.a", 2), "VARIANT_PATH_TYPE_MISMATCH"),
      (VariantArrayAppendExpressionBuilder, TryVariantArrayAppendExpressionBuilder,
        "variant_array_append", Seq("[1]", "$[0][0]", 2), "VARIANT_PATH_TYPE_MISMATCH")
    ).foreach { case (plain, tryForm, name, args @ Seq(json, path, value), condition) =>
      def make(b: ExpressionBuilder, n: String) =
        build(b, n, variant(json.toString), str(path.toString), lit(value))
      // The error is raised while evaluating, not while building, so only `result` runs inside
      // `failure`.
      val e = failure(result(make(plain, name)))
      assert(e.errorClass == condition, args)
      // The parameters carry the path exactly as given and the plain function name.
      assert(e.messageParameters == Map("path" -> path, "functionName" -> name))
      assert(result(make(tryForm, "try_" + name)) == null, args)
    }
  }

  test("malformed paths, and the root path where it is refused, fail to parse") {
    val functions: Seq[(String, Boolean, String => Expression)] = Seq(
      ("try_variant_insert", false, p => build(TryVariantInsertExpressionBuilder,
        "try_variant_insert", variant("{}"), str(p), lit(1))),
      ("variant_set", false, p => build(VariantSetExpressionBuilder, "variant_set",
        variant("{}"), str(p), lit(1))),
      ("try_variant_array_append", true, p => build(TryVariantArrayAppendExpressionBuilder,
        "try_variant_array_append", variant("[]"), str(p), lit(1))),
      ("variant_delete", false, p => checked(VariantDelete(Seq(variant("{}"), str(p))))))
    // The list holds an empty path, a path without "$", a trailing dot, a missing dot, a double
    // dot, a negative index, an unclosed quote, an unclosed bracket, and an index one past
    // Int.MaxValue.
    val malformed = Seq("", "a", "$.", "$a", "$..a", "$[-1]", "$['a]", "$[1", "$[2147483648]")
    // "$" alone is also refused, except by array append, which accepts the root.
    for ((name, rootAllowed, make) <- functions;
         path <- if (rootAllowed) malformed else malformed :+ "$") {
      val e = failure(result(make(path)))
      assert(e.errorClass == "INVALID_VARIANT_PATH", path)
      assert(e.messageParameters == Map("path" -> path, "functionName" -> name))
    }
  }

  test("a path given per row is parsed for that row") {
    // The path comes from column 0 of each row, so it is parsed when each row is evaluated.
    val path = BoundReference(0, StringType, nullable = true)
    def row(p: String) = InternalRow(UTF8String.fromString(p))
    val v = variant("""{"a": [1]}""")
    def make(b: ExpressionBuilder, name: String) = build(b, name, v, path, lit(2))
    val insert = make(VariantInsertExpressionBuilder, "variant_insert")
    // Inserting at index 0 shifts the existing 1 to the right.
    assert(result(insert, row("$.a[0]")) == """{"a":[2,1]}""")
    // The bracket key creates b as an array, because the next segment is an index, and index 0 is
    // padded with null.
    assert(result(insert, row("$['b'][1]")) == """{"a":[1],"b":[null,2]}""")
    assert(result(make(VariantSetExpressionBuilder, "variant_set"), row("""$["a"][0]""")) ==
      """{"a":[2]}""")
    val tryAppend = make(TryVariantArrayAppendExpressionBuilder, "try_variant_array_append")
    assert(result(tryAppend, row("$.a")) == """{"a":[1,2]}""")
    // The root here is an object, not an array, so the try form gives NULL.
    assert(result(tryAppend, row("$")) == null)
    // The try form still throws for a malformed path.
    val e = failure(result(tryAppend, row("$.")))
    assert(e.errorClass == "INVALID_VARIANT_PATH")
    assert(e.messageParameters == Map("path" -> "$.", "functionName" -> "try_variant_array_append"))
    assert(result(checked(VariantDelete(Seq(v, path))), row("$.a[0]")) == """{"a":[]}""")
  }

  test("variant_delete leaves the variant as it is for absent, unreachable or NULL paths") {
    val json = """{"a":1,"items":[1,2]}"""
    val v = variant(json)
    // The paths are: an index past the end, keys that step through a number, a key on an array, an
    // index on the root object, and a missing parent. Each leaves the variant unchanged.
    Seq("$.items[2]", "$.a.b.c", "$.items.x", "$[0]", "$.x.y").foreach { p =>
      assert(result(checked(VariantDelete(Seq(v, str(p))))) == json, p)
    }
    val path = BoundReference(0, StringType, nullable = true)
    // A NULL path read from the row leaves the variant unchanged.
    assert(result(checked(VariantDelete(Seq(v, path))), InternalRow(null)) == json)
  }
}
