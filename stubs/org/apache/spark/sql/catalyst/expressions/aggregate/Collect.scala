// Stand-in of the engine's aggregate functions: an imperative aggregate with buffer offsets, and
// Collect, which gathers values into a buffer (create, update, merge, eval).
package org.apache.spark.sql.catalyst.expressions.aggregate

import scala.collection.mutable

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.DataType

abstract class ImperativeAggregate extends Expression with CodegenFallback {
  def mutableAggBufferOffset: Int
  def inputAggBufferOffset: Int
  def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): ImperativeAggregate
  def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): ImperativeAggregate
  def sql(isDistinct: Boolean): String
  override def eval(input: InternalRow): Any =
    throw SparkException.internalError(s"$prettyName is evaluated through its buffer")
}

abstract class Collect[T <: mutable.Growable[Any] with Iterable[Any]] extends ImperativeAggregate {
  override def nullable: Boolean = false
  protected def bufferContainsNull: Boolean
  def bufferElementType: DataType
  def convertToBufferElement(value: Any): Any
  def createAggregationBuffer(): T
  def update(buffer: T, input: InternalRow): T
  def merge(buffer: T, other: T): T = {
    buffer ++= other
    buffer
  }
  def eval(buffer: T): Any
}
