package org.apache.spark.sql.catalyst.expressions.aggregate

import java.util.Arrays

/**
 * Wraps a byte array so that hashing and equality use its contents.
 */
final private[aggregate] class BinaryKey(val bytes: Array[Byte]) {

  /**
   * Hash follows contents, so changing bytes while used as a map key breaks lookups.
   */
  override def hashCode(): Int = Arrays.hashCode(bytes)

  override def equals(other: Any): Boolean = other match {
    case o: BinaryKey => Arrays.equals(bytes, o.bytes)
    case _ => false
  }
}
