// Stand-in of the engine's collation-aware string input type. The stand-in has no collations, so
// it accepts the string type.
package org.apache.spark.sql.internal.types

import org.apache.spark.sql.types.{AbstractDataType, DataType, StringType}

case class StringTypeWithCollation(supportsTrimCollation: Boolean = false)
  extends AbstractDataType {
  override def acceptsType(other: DataType): Boolean = other == StringType
  override def simpleString: String = "string"
}
