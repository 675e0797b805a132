/*
 * Aggregates an array column across rows into one array of distinct elements, deduplicating them
 * in a mutable hash set. For each row, update passes every array element through
 * convertToBufferElement, which turns it into a form whose equality and hash follow its value.
 * eval then turns the buffer entries back into the element type and wraps them in a
 * GenericArrayData. Null elements are kept only when ignoreNulls is false.
 */
package org.apache.spark.sql.catalyst.expressions.aggregate

import scala.collection.mutable

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult.DataTypeMismatch
import org.apache.spark.sql.catalyst.expressions.{BoundReference, Expression, ExpressionDescription, UnsafeArrayData, UnsafeProjection}
import org.apache.spark.sql.catalyst.optimizer.NormalizeFloatingNumbers
import org.apache.spark.sql.catalyst.trees.UnaryLike
import org.apache.spark.sql.catalyst.util.{ArrayData, GenericArrayData, UnsafeRowUtils}
import org.apache.spark.sql.errors.QueryErrorsBase
import org.apache.spark.sql.types.{ArrayType, BinaryType, ByteType, DataType, DoubleType, FloatType, IntegerType, LongType, MapType}

/**
 * Collect and return a distinct union of the elements of an array expression.
 */
@ExpressionDescription(
  usage = """_FUNC_(expr) - Collects and returns the distinct union of the elements of array `expr`.""",
  arguments = """
    Arguments:
      * expr - An array expression whose elements are collected into a set across rows.
  """,
  examples = """
    Examples:
      > SELECT _FUNC_(col) FROM VALUES (array(1, 2)), (array(2, 3)), (array(1)) AS tab(col);
       [1,2,3]
  """,
  note = """
    The function is non-deterministic because the order of collected results depends
    on the order of the rows which may be non-deterministic after a shuffle.
  """,
  group = "agg_funcs",
  since = "4.3.0")
case class CollectUnion(
    child: Expression,
    mutableAggBufferOffset: Int = 0,
    inputAggBufferOffset: Int = 0,
    ignoreNulls: Boolean = true
  ) extends Collect[mutable.HashSet[Any]]
    with QueryErrorsBase
    with UnaryLike[Expression] {

  def this(child: Expression) =
    this(child, mutableAggBufferOffset = 0, inputAggBufferOffset = 0, ignoreNulls = true)

  /**
   * A non-array child falls back to its own type here; checkInputDataTypes rejects such input.
   */
  private lazy val elementType: DataType = child.dataType match {
    case ArrayType(elementType, _) => elementType
    case _ => child.dataType
  }

  /**
   * The result is marked as possibly holding null exactly when nulls are respected, since update
   * adds null to the buffer only in that case.
   */
  override protected def bufferContainsNull: Boolean = !ignoreNulls

  override def dataType: DataType = ArrayType(elementType, containsNull = bufferContainsNull)

  /**
   * Element type used inside `mutable.HashSet` for distinctness.
   */
  override lazy val bufferElementType: DataType =
    // Double is stored as its Long bit pattern, Float as its Int bit pattern, and binary as an
    // array of bytes.
    elementType match {
      case BinaryType => ArrayType(ByteType)
      case DoubleType => LongType
      case FloatType => IntegerType
      case _ => elementType
    }

  /**
   * Handles nested types that hold floating values, such as a struct with a double field. It
   * normalizes the single column at ordinal 0, then copies the result so that the set entry does
   * not share the projection's reused output row.
   */
  @transient private lazy val complexNormalizer = {
    val ref = BoundReference(0, elementType, nullable = true)
    val proj = UnsafeProjection.create(NormalizeFloatingNumbers.normalize(ref))
    (value: Any) => InternalRow.copyValue(proj(InternalRow(value)).get(0, elementType))
  }

  /**
   * Convert an element of a collected array into an element of the collection buffer.
   *
   * @param value An element of a collected array.
   * @return The element of the collection buffer (which is actually a hash set).
   */
  override def convertToBufferElement(value: Any): Any = elementType match {
    // A raw Array[Byte] compares by reference, so it is wrapped as UnsafeArrayData, which compares
    // by content.
    case BinaryType => UnsafeArrayData.fromPrimitiveArray(value.asInstanceOf[Array[Byte]])
    // Normalizing first maps -0.0 to 0.0 and every NaN to one NaN. As a result, 0.0 and -0.0 give
    // the same Long key.
    case DoubleType => java.lang.Double.doubleToLongBits(
      NormalizeFloatingNumbers.DOUBLE_NORMALIZER(value).asInstanceOf[Double])
    case FloatType => java.lang.Float.floatToIntBits(
      NormalizeFloatingNumbers.FLOAT_NORMALIZER(value).asInstanceOf[Float])
    case _ if NormalizeFloatingNumbers.needNormalize(elementType) => complexNormalizer(value)
    // Other values are copied because they may point into row memory that is reused between rows.
    case _ => InternalRow.copyValue(value)
  }

  override def update(buffer: mutable.HashSet[Any], input: InternalRow): mutable.HashSet[Any] = {
    val collected = child.eval(input)

    // A null array contributes nothing whatever ignoreNulls is; ignoreNulls applies only to null
    // elements inside an array.
    if (collected != null) {
      collected.asInstanceOf[ArrayData].foreach(elementType, (_, v) =>
        if (v != null) {
          buffer += convertToBufferElement(v)
        } else if (!ignoreNulls) {
          // The set holds at most one null, so repeated nulls give a single null in the result.
          buffer += null
        })
    }
    buffer
  }

  /**
   * Reverses convertToBufferElement, and element order follows the set's iteration. For example,
   * [1,2], [2,3] and [1] give the buffer {1,2,3}, which comes out as one three-element array.
   */
  override def eval(buffer: mutable.HashSet[Any]): Any = {
    val array = elementType match {
      case BinaryType =>
        buffer.iterator.map {
          case null => null
          case o => o.asInstanceOf[ArrayData].toByteArray()
        }.toArray[Any]
      case DoubleType =>
        buffer.iterator.map {
          case null => null
          case o => java.lang.Double.longBitsToDouble(o.asInstanceOf[Long])
        }.toArray
      case FloatType =>
        buffer.iterator.map {
          case null => null
          case o => java.lang.Float.intBitsToFloat(o.asInstanceOf[Int])
        }.toArray
      // Other types, including normalized nested values, are returned as stored.
      case _ => buffer.toArray
    }
    new GenericArrayData(array)
  }

  /**
   * A type that is not binary stable can hold equal values with different bytes, and the hash set
   * would treat those as distinct.
   */
  override def checkInputDataTypes(): TypeCheckResult = {
    child.dataType match {
      // Elements are deduplicated by value, so they must not contain maps and
      // must be binary stable.
      case ArrayType(et, _) if !et.existsRecursively(_.isInstanceOf[MapType]) &&
        UnsafeRowUtils.isBinaryStable(et) => TypeCheckResult.TypeCheckSuccess
      // An array whose element type contains a map or is not binary stable.
      case _: ArrayType =>
        DataTypeMismatch(
          errorSubClass = "UNSUPPORTED_INPUT_TYPE",
          messageParameters = Map(
            "functionName" -> toSQLId(prettyName),
            "dataType" ->
              (toSQLType(MapType) + " or \"COLLATED STRING\"")
          )
        )
      // Any non-array input.
      case _ =>
        DataTypeMismatch(
          errorSubClass = "UNEXPECTED_INPUT_TYPE",
          messageParameters = Map(
            "paramIndex" -> ordinalNumber(0),
            "requiredType" -> toSQLType(ArrayType),
            "inputSql" -> toSQLExpr(child),
            "inputType" -> toSQLType(child.dataType))
        )
    }
  }

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): ImperativeAggregate =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): ImperativeAggregate =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  override def prettyName: String = "collect_union"

  override def createAggregationBuffer(): mutable.HashSet[Any] = mutable.HashSet.empty

  /**
   * The null-handling suffix appears only when nulls are respected, since ignoring them is the
   * default.
   */
  override def toString(): String = {
    val ignoreNullsStr = if (ignoreNulls) "" else " respect nulls"
    s"${prettyName}(${child})${ignoreNullsStr}"
  }

  override def sql(isDistinct: Boolean): String = {
    val distinct = if (isDistinct) "DISTINCT " else ""
    val ignoreNullsStr = if (ignoreNulls) "" else " RESPECT NULLS"
    s"$prettyName($distinct${child.sql})${ignoreNullsStr}"
  }

  override protected def withNewChildInternal(newChild: Expression): CollectUnion =
    copy(child = newChild)
}
