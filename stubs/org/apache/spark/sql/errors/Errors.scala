// Stand-in of the engine's error helpers: SQL renderings for messages, and the errors the module
// throws, each carrying its error condition and parameters.
package org.apache.spark.sql.errors

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.expressions.{Expression, Literal}
import org.apache.spark.sql.types.{AbstractDataType, DataType}

trait QueryErrorsBase {
  def toSQLId(name: String): String = s"`$name`"
  def toSQLType(t: AbstractDataType): String = "\"" + t.simpleString.toUpperCase + "\""
  def toSQLExpr(e: Expression): String = "\"" + e.sql + "\""
  def toSQLValue(value: Any, t: DataType): String = Literal(value, t).sql
  /** Zero-based: 0 gives "first". */
  def ordinalNumber(i: Int): String = i match {
    case 0 => "first"
    case 1 => "second"
    case 2 => "third"
    case _ => s"${i + 1}th"
  }
}

object QueryCompilationErrors extends QueryErrorsBase {
  def wrongNumArgsError(functionName: String, expected: Seq[Any], actual: Int): SparkException =
    new SparkException("WRONG_NUM_ARGS", Map(
      "functionName" -> functionName,
      "expectedNum" -> expected.mkString(" or "),
      "actualNum" -> actual.toString))
}

object QueryExecutionErrors extends QueryErrorsBase {
  def invalidVariantCast(message: String, dataType: DataType): SparkException =
    new SparkException("INVALID_VARIANT_CAST", Map(
      "value" -> message, "dataType" -> toSQLType(dataType)))
}
