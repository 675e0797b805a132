// Stand-in of the engine's array values.
package org.apache.spark.sql.catalyst.util

import java.util.Arrays

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.DataType

abstract class ArrayData {
  def numElements(): Int
  def isNullAt(ordinal: Int): Boolean
  def get(ordinal: Int, elementType: DataType): Any
  def copy(): ArrayData

  def toByteArray(): Array[Byte] =
    Array.tabulate(numElements())(i => get(i, null).asInstanceOf[Byte])

  def foreach(elementType: DataType, f: (Int, Any) => Unit): Unit =
    (0 until numElements()).foreach { i =>
      f(i, if (isNullAt(i)) null else get(i, elementType))
    }
}

/** Compares and hashes by content, as the engine's binary array format does. */
class GenericArrayData(val array: Array[Any]) extends ArrayData {
  override def numElements(): Int = array.length
  override def isNullAt(ordinal: Int): Boolean = array(ordinal) == null
  override def get(ordinal: Int, elementType: DataType): Any = array(ordinal)
  override def copy(): ArrayData = new GenericArrayData(array.map(InternalRow.copyValue))
  override def toString: String = array.mkString("[", ",", "]")
  override def hashCode(): Int = Arrays.deepHashCode(array.asInstanceOf[Array[AnyRef]])
  override def equals(other: Any): Boolean = other match {
    case o: GenericArrayData =>
      Arrays.deepEquals(array.asInstanceOf[Array[AnyRef]], o.array.asInstanceOf[Array[AnyRef]])
    case _ => false
  }
}

object UnsafeRowUtils {
  /** The stand-in has no collations, so equal values always have equal bytes. */
  def isBinaryStable(dataType: DataType): Boolean = true
}
