// Stand-in of the engine's data types: the types the module names, each with its SQL name, and
// the abstract types that input type checks accept.
package org.apache.spark.sql.types

/**
 * Data types with SQL names, and abstract types that input checks accept, imitating the engine's
 * type classes.
 */
abstract class AbstractDataType {
  def acceptsType(other: DataType): Boolean
  def simpleString: String
}

abstract class DataType extends AbstractDataType {
  /**
   * Plain equality counts nullability here, so an array whose containsNull is false is refused
   * where true is expected; the engine ignores nullability when comparing.
   */
  override def acceptsType(other: DataType): Boolean = this == other
  def existsRecursively(f: DataType => Boolean): Boolean = f(this)
  override def toString: String = simpleString
}

abstract class AtomicType(override val simpleString: String) extends DataType

case object NullType extends AtomicType("void")
case object BooleanType extends AtomicType("boolean")
case object ByteType extends AtomicType("tinyint")
case object IntegerType extends AtomicType("int")
case object LongType extends AtomicType("bigint")
case object FloatType extends AtomicType("float")
case object DoubleType extends AtomicType("double")
case object StringType extends AtomicType("string")
case object BinaryType extends AtomicType("binary")
case object VariantType extends AtomicType("variant")
case object TimestampNTZType extends AtomicType("timestamp_ntz")

class TimestampType private () extends AtomicType("timestamp")
case object TimestampType extends TimestampType

case class DayTimeIntervalType(startField: Byte, endField: Byte) extends DataType {
  /**
   * This name is fixed whatever the fields, unlike the engine, whose name follows them, such as
   * "interval day" for a day-to-day range.
   */
  override def simpleString: String = "interval day to second"
}
object DayTimeIntervalType extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = other.isInstanceOf[DayTimeIntervalType]
  override def simpleString: String = "interval day to second"
}

case class YearMonthIntervalType(startField: Byte, endField: Byte) extends DataType {
  override def simpleString: String = "interval year to month"
}
object YearMonthIntervalType extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = other.isInstanceOf[YearMonthIntervalType]
  override def simpleString: String = "interval year to month"
}

case class ArrayType(elementType: DataType, containsNull: Boolean = true) extends DataType {
  override def simpleString: String = s"array<${elementType.simpleString}>"
  override def existsRecursively(f: DataType => Boolean): Boolean =
    f(this) || elementType.existsRecursively(f)
}
object ArrayType extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = other.isInstanceOf[ArrayType]
  override def simpleString: String = "array"
}

case class MapType(keyType: DataType, valueType: DataType, valueContainsNull: Boolean = true)
  extends DataType {
  override def simpleString: String = s"map<${keyType.simpleString},${valueType.simpleString}>"
  override def existsRecursively(f: DataType => Boolean): Boolean =
    f(this) || keyType.existsRecursively(f) || valueType.existsRecursively(f)
}
object MapType extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = other.isInstanceOf[MapType]
  override def simpleString: String = "map"
}

case class StructField(name: String, dataType: DataType, nullable: Boolean = true)

case class StructType(fields: Seq[StructField]) extends DataType {
  override def simpleString: String =
    fields.map(f => s"${f.name}:${f.dataType.simpleString}").mkString("struct<", ",", ">")
  override def existsRecursively(f: DataType => Boolean): Boolean =
    f(this) || fields.exists(_.dataType.existsRecursively(f))
}

/** Accepts any of the given types. */
case class TypeCollection(types: AbstractDataType*) extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = types.exists(_.acceptsType(other))
  override def simpleString: String = types.map(_.simpleString).mkString("(", " or ", ")")
}

/** TIMESTAMP or TIMESTAMP_NTZ. */
case object AnyTimestampType extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean =
    other == TimestampType || other == TimestampNTZType
  override def simpleString: String = "(timestamp or timestamp without time zone)"
}

case object AnyDataType extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = true
  override def simpleString: String = "any"
}
