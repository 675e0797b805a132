// Stand-in of the engine's row: a row of field values read by ordinal.
package org.apache.spark.sql.catalyst

import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.types.DataType

abstract class InternalRow {
  def get(ordinal: Int, dataType: DataType): Any
  def copy(): InternalRow
}

object InternalRow {
  val empty: InternalRow = InternalRow()

  def apply(values: Any*): InternalRow = new GenericInternalRow(values.toArray)

  /** A copy of a value that no longer shares a row's or an array's storage. */
  def copyValue(value: Any): Any = value match {
    case row: InternalRow => row.copy()
    case array: ArrayData => array.copy()
    case other => other
  }
}
