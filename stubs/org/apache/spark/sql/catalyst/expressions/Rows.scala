// Stand-in of the engine's rows, projections, binary arrays and attributes.
package org.apache.spark.sql.catalyst.expressions

import java.util.Arrays
import java.util.concurrent.atomic.AtomicLong

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayData, GenericArrayData}
import org.apache.spark.sql.types.DataType

/** Compares and hashes by content, as the engine's binary row format does. */
class GenericInternalRow(val values: Array[Any]) extends InternalRow {
  override def get(ordinal: Int, dataType: DataType): Any = values(ordinal)
  override def copy(): InternalRow = new GenericInternalRow(values.map(InternalRow.copyValue))
  override def toString: String = values.mkString("[", ",", "]")
  private def content: ArrayData = new GenericArrayData(values)
  override def hashCode(): Int = content.hashCode
  override def equals(other: Any): Boolean = other match {
    case o: GenericInternalRow => content == o.content
    case _ => false
  }
}

/** Evaluates an expression into a one-field row. */
abstract class UnsafeProjection extends (InternalRow => InternalRow)

object UnsafeProjection {
  def create(expr: Expression): UnsafeProjection = new UnsafeProjection {
    // Wraps each result in a new generic row, whereas Spark compiles a projection that writes into
    // one reused binary row.
    override def apply(row: InternalRow): InternalRow = InternalRow(expr.eval(row))
  }
}

/** A byte array that hashes and compares by content. */
final class UnsafeArrayData private (private val bytes: Array[Byte]) extends ArrayData {
  override def numElements(): Int = bytes.length
  override def isNullAt(ordinal: Int): Boolean = false
  override def get(ordinal: Int, elementType: DataType): Any = bytes(ordinal)
  override def toByteArray(): Array[Byte] = bytes.clone()
  /**
   * Returns this, while Spark's copy allocates new storage.
   */
  override def copy(): ArrayData = this
  override def hashCode(): Int = Arrays.hashCode(bytes)
  override def equals(other: Any): Boolean = other match {
    case o: UnsafeArrayData => Arrays.equals(bytes, o.bytes)
    case _ => false
  }
}

object UnsafeArrayData {
  def fromPrimitiveArray(arr: Array[Byte]): UnsafeArrayData = new UnsafeArrayData(arr.clone())
}

case class ExprId(id: Long)

object ExprId {
  private val last = new AtomicLong()
  def next(): ExprId = ExprId(last.incrementAndGet())
}

abstract class Attribute extends LeafExpression {
  def name: String
  def exprId: ExprId
}

case class AttributeReference(name: String, dataType: DataType, exprId: ExprId = ExprId.next())
  extends Attribute {
  /**
   * Always nullable here; Spark's AttributeReference takes nullability as a parameter.
   */
  override def nullable: Boolean = true
  override def eval(input: InternalRow): Any =
    throw SparkException.internalError(s"Cannot evaluate unbound attribute $name")
  override def sql: String = name
}

/** A map keyed by the attribute's expression id, not its name. */
class AttributeMap[A] private (entries: Map[ExprId, A]) {
  def getOrElse[B >: A](key: Attribute, default: => B): B = entries.getOrElse(key.exprId, default)
}

object AttributeMap {
  def apply[A](pairs: Seq[(Attribute, A)]): AttributeMap[A] =
    new AttributeMap(pairs.map { case (k, v) => k.exprId -> v }.toMap)
}

/** A set of attributes, distinct by expression id. */
class AttributeSet private (entries: Map[ExprId, Attribute]) extends Iterable[Attribute] {
  override def iterator: Iterator[Attribute] = entries.valuesIterator
}

object AttributeSet {
  def apply(attrs: Seq[Attribute]): AttributeSet = new AttributeSet(attrs.map(a => a.exprId -> a).toMap)
}
