// Stand-in of the engine's tree nodes: children, replacing them, and the shapes with one, two,
// three or four children.
package org.apache.spark.sql.catalyst.trees

/**
 * Parent and child-count shapes for plan nodes, imitating the engine's tree node classes.
 */
abstract class TreeNode[T <: TreeNode[T]] extends Product { self: T =>
  def children: Seq[T]

  protected def withNewChildrenInternal(newChildren: IndexedSeq[T]): T

  /**
   * Unlike the engine, this stub neither asserts that the new children match the current count nor
   * returns this node when they are unchanged; it always calls withNewChildrenInternal.
   */
  def withNewChildren(newChildren: Seq[T]): T = withNewChildrenInternal(newChildren.toIndexedSeq)

  def stringArgs: Iterator[Any] = productIterator

  def nodeName: String = getClass.getSimpleName

  override def toString: String = s"$nodeName(${stringArgs.mkString(", ")})"
}

trait LeafLike[T <: TreeNode[T]] extends TreeNode[T] { self: T =>
  override def children: Seq[T] = Nil
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[T]): T = this
}

trait UnaryLike[T <: TreeNode[T]] extends TreeNode[T] { self: T =>
  def child: T
  override def children: Seq[T] = Seq(child)
  protected def withNewChildInternal(newChild: T): T
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[T]): T =
    withNewChildInternal(newChildren(0))
}

trait BinaryLike[T <: TreeNode[T]] extends TreeNode[T] { self: T =>
  def left: T
  def right: T
  override def children: Seq[T] = Seq(left, right)
  protected def withNewChildrenInternal(newLeft: T, newRight: T): T
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[T]): T =
    withNewChildrenInternal(newChildren(0), newChildren(1))
}

trait TernaryLike[T <: TreeNode[T]] extends TreeNode[T] { self: T =>
  def first: T
  def second: T
  def third: T
  override def children: Seq[T] = Seq(first, second, third)
  protected def withNewChildrenInternal(newFirst: T, newSecond: T, newThird: T): T
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[T]): T =
    withNewChildrenInternal(newChildren(0), newChildren(1), newChildren(2))
}

trait QuaternaryLike[T <: TreeNode[T]] extends TreeNode[T] { self: T =>
  def first: T
  def second: T
  def third: T
  def fourth: T
  override def children: Seq[T] = Seq(first, second, third, fourth)
  protected def withNewChildrenInternal(newFirst: T, newSecond: T, newThird: T, newFourth: T): T
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[T]): T =
    withNewChildrenInternal(newChildren(0), newChildren(1), newChildren(2), newChildren(3))
}

object TreePattern extends Enumeration {
  type TreePattern = Value
  val BIN_BY, UNRESOLVED_BIN_BY, ZIP = Value
}
