// Stand-in of the engine's floating point normalization: NaN and -0.0 are made canonical, also
// inside arrays and structs.
package org.apache.spark.sql.catalyst.optimizer

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, GenericInternalRow}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.trees.UnaryLike
import org.apache.spark.sql.catalyst.util.{ArrayData, GenericArrayData}
import org.apache.spark.sql.types._

object NormalizeFloatingNumbers {
  val DOUBLE_NORMALIZER: Any => Any = (input: Any) => {
    val d = input.asInstanceOf[Double]
    if (d.isNaN) Double.NaN else if (d == -0.0d) 0.0d else d
  }

  val FLOAT_NORMALIZER: Any => Any = (input: Any) => {
    val f = input.asInstanceOf[Float]
    if (f.isNaN) Float.NaN else if (f == -0.0f) 0.0f else f
  }

  def needNormalize(dataType: DataType): Boolean = dataType match {
    case FloatType | DoubleType => true
    case ArrayType(et, _) => needNormalize(et)
    case StructType(fields) => fields.exists(f => needNormalize(f.dataType))
    case _ => false
  }

  /**
   * Here one NormalizeNaNAndZero node handles arrays and structs. Spark applies that node only to
   * float and double values, rebuilds structs and transforms arrays around it, and marks the
   * result as already normalized.
   */
  def normalize(expr: Expression): Expression =
    if (needNormalize(expr.dataType)) NormalizeNaNAndZero(expr) else expr

  private def normalizeValue(value: Any, dataType: DataType): Any = (value, dataType) match {
    case (null, _) => null
    case (_, DoubleType) => DOUBLE_NORMALIZER(value)
    case (_, FloatType) => FLOAT_NORMALIZER(value)
    case (a: ArrayData, ArrayType(et, _)) =>
      new GenericArrayData(Array.tabulate[Any](a.numElements())(i =>
        if (a.isNullAt(i)) null else normalizeValue(a.get(i, et), et)))
    case (r: InternalRow, StructType(fields)) =>
      new GenericInternalRow(fields.zipWithIndex.map { case (f, i) =>
        normalizeValue(r.get(i, f.dataType), f.dataType)
      }.toArray[Any])
    case _ => value
  }

  private case class NormalizeNaNAndZero(child: Expression)
    extends Expression with UnaryLike[Expression] with CodegenFallback {
    override def dataType: DataType = child.dataType
    override def nullable: Boolean = child.nullable
    override def eval(input: InternalRow): Any = normalizeValue(child.eval(input), dataType)
    override protected def withNewChildInternal(newChild: Expression): Expression =
      copy(child = newChild)
  }
}
