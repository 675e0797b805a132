/*
 * Tests that BinaryKey compares and hashes its bytes by content, so a copy of the same bytes in
 * another array finds the same map entry.
 */
package org.apache.spark.sql.catalyst.expressions.aggregate

import org.scalatest.funsuite.AnyFunSuite

class BinaryKeySuite extends AnyFunSuite {
  test("binary keys compare and hash by content") {
    val bytes = Array[Byte](1, 2, 3)
    val key = new BinaryKey(bytes)
    val same = new BinaryKey(bytes.clone())
    assert(key == same && key.hashCode == same.hashCode)
    assert(key != new BinaryKey(Array[Byte](1, 2)) && key != new BinaryKey(Array[Byte](1, 2, 4)))
    assert(Map(key -> "found").get(new BinaryKey(bytes.clone())).contains("found"))
  }
}
