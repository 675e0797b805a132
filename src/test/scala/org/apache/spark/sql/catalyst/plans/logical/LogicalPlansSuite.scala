/*
 * Checks the logical plan nodes' own rules by building them over small leaf plans. The tests cover
 * the columns and row limits a node reports, the assertions its constructor makes, and that
 * withNewChildren rebuilds a node the same way copy would. TestLeaf supplies a child with a chosen
 * output and row limit, and TestTable supplies a write target that has only a name. Each attribute
 * made here gets its own expression id, so expected outputs must match on that id as well as on
 * the name.
 */
package org.apache.spark.sql.catalyst.plans.logical

import org.scalatest.funsuite.AnyFunSuite

import org.apache.spark.sql.catalyst.analysis.NamedRelation
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference, Literal}
import org.apache.spark.sql.catalyst.trees.LeafLike
import org.apache.spark.sql.connector.catalog.TableWritePrivilege
import org.apache.spark.sql.types.{IntegerType, TimestampNTZType, TimestampType}

class LogicalPlansSuite extends AnyFunSuite {
  /**
   * Each call draws a new ExprId from the default argument, so two calls with the same name give
   * unequal attributes; the bin-by test relies on this.
   */
  private def attr(name: String) = AttributeReference(name, IntegerType)

  test("zip outputs left then right, keeps duplicates, takes row limits from the left") {
    val (a, b) = (attr("a"), attr("b"))
    // The left child caps rows at 3 and the right at 10, so the expected 3 for both limits matches
    // the left child's cap.
    val zip = Zip(TestLeaf(Seq(a, b), Some(3L)), TestLeaf(Seq(b), Some(10L)))
    // b is output by both children and is expected twice, so nothing is deduplicated.
    assert(zip.output == Seq(a, b, b))
    assert(zip.maxRows.contains(3L) && zip.maxRowsPerPartition.contains(3L))
    assert(!zip.resolved)
  }

  test("bin by replaces the distribute columns by id and appends its columns") {
    val (a, d, b, d2, s, e) = (attr("a"), attr("d"), attr("b"), attr("d2"), attr("s"), attr("e"))
    val start = AttributeReference("start", TimestampNTZType)
    def binBy(child: LogicalPlan) =
      BinBy(60L, start, start, 0L, Seq(d), Seq(d2), Seq(s, e), child, None)
    // Traced: the child outputs a, d, b; d is replaced by d2 at its position, then s and e are
    // appended, giving a, d2, b, s, e.
    assert(binBy(TestLeaf(Seq(a, d, b))).output == Seq(a, d2, b, s, e))
    // This has the same name as d but a fresh expression id, so after the child swap it passes
    // through unchanged ahead of s and e.
    val sameName = attr("d")
    assert(binBy(TestLeaf(Seq(a, d, b))).withNewChildren(Seq(TestLeaf(Seq(sameName)))).output ==
      Seq(sameName, s, e))
  }

  test("bin by refuses a zone that does not match the range type, and unpaired columns") {
    val ltz = AttributeReference("start", TimestampType)
    // A TIMESTAMP range start with no zone breaks the rule that a zone is given exactly when the
    // start is TIMESTAMP with local time zone.
    val zone = intercept[AssertionError](
      BinBy(60L, ltz, ltz, 0L, Nil, Nil, Nil, TestLeaf(Nil), None))
    assert(zone.getMessage.contains("timeZoneId must be set iff rangeStart is TIMESTAMP (LTZ)"))
    // The zone is supplied this time, so only the pairing check fails: one distribute column
    // against no scaled attributes.
    val pairs = intercept[AssertionError](
      BinBy(60L, ltz, ltz, 0L, Seq(attr("d")), Nil, Nil, TestLeaf(Nil), Some("UTC")))
    assert(pairs.getMessage.contains("got 1 distribute columns and 0 scaled attributes"))
  }

  test("unresolved bin by keeps its expressions and aliases across a child swap") {
    val aliases = BinByOutputAliases(binStart = Some("from"), binRatio = Some(""))
    val one = Literal(1, IntegerType)
    val node = UnresolvedBinBy(one, attr("s"), attr("e"), None, Seq(attr("d")), aliases,
      TestLeaf(Nil))
    val newChild = TestLeaf(Seq(attr("x")))
    val swapped = node.withNewChildren(Seq(newChild))
    // Swapping the child must equal a plain copy with that child, so expressions and aliases carry
    // over as they were.
    assert(swapped == node.copy(child = newChild) && !swapped.resolved)
    // binEnd has no alias and falls back to bin_end, while binStart and binRatio keep the names
    // they were given.
    val effective = Seq(aliases.effectiveBinStart, aliases.effectiveBinEnd, aliases.effectiveBinRatio)
    assert(effective == Seq("from", "bin_end", ""))
  }

  test("insert only merge writes by position with only the insert privilege") {
    val (table, other) = (TestTable("t"), TestTable("u"))
    val (query, newQuery) = (TestLeaf(Seq(attr("a"))), TestLeaf(Seq(attr("b"))))
    val merge = InsertOnlyMerge(table, query)
    assert(!merge.isByName && !merge.withSchemaEvolution)
    assert(merge.writePrivileges == Set(TableWritePrivilege.INSERT))
    // Expected to record the current query as analyzedQuery and change nothing else.
    assert(merge.storeAnalyzedQuery() == merge.copy(analyzedQuery = Some(query)))
    assert(merge.withNewQuery(newQuery) == InsertOnlyMerge(table, newQuery))
    assert(merge.withNewTable(other) == InsertOnlyMerge(other, query))
    // The query is the only child, so withNewChildren acts like withNewQuery.
    assert(merge.withNewChildren(Seq(newQuery)) == InsertOnlyMerge(table, newQuery))
  }

  test("auto cdc table takes the new left as its name and the new right as its source") {
    val cdc = CreateStreamingTableAutoCdc(TestLeaf(Nil), Nil, Nil, new TableSpecBase {}, false,
      TestLeaf(Seq(attr("src"))), Nil, None, Literal(1, IntegerType), None, None, 1, None, None)
    val (name, source) = (TestLeaf(Seq(attr("n"))), TestLeaf(Seq(attr("q"))))
    // Children are ordered name then source; giving them in the other order would swap the table
    // name and its input.
    assert(cdc.withNewChildren(Seq(name, source)) == cdc.copy(name = name, source = source))
  }
}

/** A leaf plan with the given output and row limit. */
case class TestLeaf(output: Seq[Attribute], override val maxRows: Option[Long] = None)
  extends LogicalPlan with LeafLike[LogicalPlan]

/**
 * With no output, two tables differ only by name, which is what the withNewTable check compares.
 */
case class TestTable(name: String) extends NamedRelation with LeafLike[LogicalPlan] {
  override def output: Seq[Attribute] = Nil
}
