// Stand-in of the engine's variant value: the variant is held as a JSON tree. A variant null is a
// JSON null node; a SQL NULL is a Scala null, never a VariantVal. It prints as compact JSON.
package org.apache.spark.unsafe.types

import com.fasterxml.jackson.databind.JsonNode

final class VariantVal(val value: JsonNode) {
  override def toString: String = value.toString
  override def equals(other: Any): Boolean = other match {
    case o: VariantVal => value == o.value
    case _ => false
  }
  override def hashCode(): Int = value.hashCode
}
