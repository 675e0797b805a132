// Stand-in of the engine's variant builder: only its path segment type, a step of a path into a
// variant, either an object key or an array index.
package org.apache.spark.types.variant

object VariantBuilder {
  sealed trait PathSegment

  object PathSegment {
    final case class Key(key: String) extends PathSegment
    final case class Index(index: Int) extends PathSegment
  }
}
