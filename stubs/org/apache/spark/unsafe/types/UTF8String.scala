// Stand-in of the engine's string value: a plain wrapper of a Java string.
package org.apache.spark.unsafe.types

final class UTF8String private (private val s: String) {
  override def toString: String = s
  override def equals(other: Any): Boolean = other match {
    case o: UTF8String => s == o.s
    case _ => false
  }
  override def hashCode(): Int = s.hashCode
}

object UTF8String {
  def fromString(s: String): UTF8String = if (s == null) null else new UTF8String(s)
}
