// Stand-in of the engine's static call: evaluates the arguments and calls the named static method
// of the given object's class (a Scala object's static forwarder).
package org.apache.spark.sql.catalyst.expressions.objects

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{AbstractDataType, DataType}

case class StaticInvoke(
    staticObject: Class[_],
    dataType: DataType,
    functionName: String,
    arguments: Seq[Expression] = Nil,
    inputTypes: Seq[AbstractDataType] = Nil,
    propagateNull: Boolean = true,
    returnNullable: Boolean = true) extends Expression with CodegenFallback {

  override def children: Seq[Expression] = arguments
  override def nullable: Boolean = returnNullable || (propagateNull && arguments.exists(_.nullable))

  /**
   * Matches the method by name and argument count only, ignoring inputTypes, while Spark also
   * matches the parameter classes.
   */
  @transient private lazy val method = Class.forName(staticObject.getName.stripSuffix("$"))
    .getMethods.find(m => m.getName == functionName && m.getParameterCount == arguments.length)
    .getOrElse(throw new NoSuchMethodException(s"${staticObject.getName}.$functionName"))

  override def eval(input: InternalRow): Any = {
    val args = arguments.map(_.eval(input))
    if (propagateNull && args.contains(null)) null
    else method.invoke(null, args.map(_.asInstanceOf[AnyRef]): _*)
  }

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(arguments = newChildren)
}
