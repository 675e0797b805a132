// Stand-in of the engine's variant path types: a parsed path segment, either an object key or an
// array index, and the check of which types can be cast to a variant. The stand-in variant is a
// JSON tree, so it holds nulls, booleans, numbers, strings, variants and arrays of them (and
// string-keyed maps and structs, where allowed).
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.types._

sealed trait VariantPathSegment

case class VariantObjectKey(key: String) extends VariantPathSegment

case class VariantArrayIndex(index: Int) extends VariantPathSegment

object VariantGet {
  def checkDataType(dataType: DataType, allowStructsAndMaps: Boolean = true): Boolean =
    dataType match {
      case NullType | BooleanType | ByteType | IntegerType | LongType | FloatType | DoubleType |
           StringType | VariantType => true
      case ArrayType(et, _) => checkDataType(et, allowStructsAndMaps)
      case MapType(StringType, vt, _) => allowStructsAndMaps && checkDataType(vt, allowStructsAndMaps)
      case StructType(fields) =>
        allowStructsAndMaps && fields.forall(f => checkDataType(f.dataType, allowStructsAndMaps))
      case _ => false
    }
}
