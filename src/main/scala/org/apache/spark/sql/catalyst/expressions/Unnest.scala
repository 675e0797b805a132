/*
 * Catalyst generator that turns each input row into output rows by reading its array children in
 * lockstep, position by position. Type checking throws when there are no children and reports the
 * first non-array child as a mismatch. The schema and evaluation cast every child to an array
 * type, so they assume that check has passed. Evaluation is interpreted only.
 */
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult.DataTypeMismatch
import org.apache.spark.sql.catalyst.expressions.Cast._
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.errors.QueryCompilationErrors
import org.apache.spark.sql.types._

/**
 * Generator that unnests one or more arrays side by side into rows, with one column per array.
 * Shorter arrays are padded with nulls up to the length of the longest one. With ordinality,
 * a 1-based "ordinality" column is appended to each row.
 */

case class Unnest(
  children: Seq[Expression],
  withOrdinality: Boolean) extends Expression with Generator with CodegenFallback {

  private lazy val arrayElementTypes: Seq[ArrayType] =
    children.map( e => e.dataType.asInstanceOf[ArrayType] )

  override def checkInputDataTypes(): TypeCheckResult = {
    if (children.isEmpty) {
      throw QueryCompilationErrors.wrongNumArgsError(
        toSQLId(prettyName), Seq("> 0"), children.length
      )

    }
    children.zipWithIndex.collectFirst {
      case (e, idx) if !e.dataType.isInstanceOf[ArrayType] => (e, idx)
    } match {
      case Some((e, idx)) =>
        DataTypeMismatch(
          "UNEXPECTED_INPUT_TYPE",
          Map(
            "paramIndex" -> ordinalNumber(idx),
            "requiredType" -> toSQLType(ArrayType),
            "inputSql" -> toSQLExpr(e),
            "inputType" -> toSQLType(e.dataType)
          )
        )
      case None => TypeCheckResult.TypeCheckSuccess
    }
  }

  override def elementSchema: StructType = {
    // Once two or more arrays are zipped, any column can be padded with null, so its field is
    // nullable even when the element type is not.
    val padded = children.length > 1;

    val arrayFields: Seq[StructField] = arrayElementTypes.zipWithIndex.map {
      case (at, idx) =>
        // A single array yields the column "col"; several yield "col0", "col1" and so on by
        // position.
        val name = if (children.length == 1) "col" else "col" + idx;
        StructField(name, at.elementType, at.containsNull || padded)
    }

    val fields = if (withOrdinality) {
      arrayFields :+ StructField("ordinality", LongType, false)
    } else {
      arrayFields
    }

    StructType(fields)
  }

  override def eval(input: InternalRow): IterableOnce[InternalRow] = {
    val arrays = children.map(_.eval(input).asInstanceOf[ArrayData])

    // The row count is the longest array's length and a null array counts as zero, so inputs
    // [1,2,3], null and [4] give three rows, and all-null input gives none.
    val numRows = arrays.iterator.map(a => if (a==null) 0 else a.numElements()).foldLeft(0) { math.max(_,_) }

    val numArrays = arrays.length

    val numFields = if (withOrdinality) numArrays+1 else numArrays

    (0 until numRows).iterator.map { row =>
      // A fresh array per row keeps emitted rows from sharing storage.
      val fields = new Array[Any](numFields)

      for (col <- 0 until numArrays) {
        val arr = arrays(col);

        // Positions past an array's end, null arrays and null elements all become null.
        fields(col) = if (arr != null && row < arr.numElements() && !arr.isNullAt(row)) {
          arr.get(row, arrayElementTypes(col).elementType)
        } else {
          null
        }
      }

      if (withOrdinality) {
        // Ordinality is 1-based and a Long, matching the LongType field in elementSchema.
        fields(numArrays) = row+1L
      }

      new GenericInternalRow(fields)
    }
  }

  override def prettyName: String = "unnest"

  /**
   * The appended marker makes plans show whether ordinality is on.
   */
  override def stringArgs: Iterator[Any] = {
    val childArgs = children.iterator

    if (withOrdinality) {
      childArgs ++ Iterator("WITH ORDINALITY")
    } else {
      childArgs
    }
  }

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Unnest =
    copy(children = newChildren)

}
