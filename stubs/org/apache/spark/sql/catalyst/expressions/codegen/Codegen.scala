// Stand-in of the engine's code generation types. They exist so that `doGenCode` compiles and
// yields Java text; nothing compiles or runs that text here.
package org.apache.spark.sql.catalyst.expressions.codegen

import scala.collection.mutable

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.VariantVal

case class Block(text: String) {
  override def toString: String = text
}

object Block {
  implicit class BlockHelper(val sc: StringContext) extends AnyVal {
    def code(args: Any*): Block = Block(sc.s(args: _*))
  }
}

case class ExprCode(code: Block, isNull: String, value: String)

class CodegenContext {
  private var names = 0
  private val references = mutable.ArrayBuffer.empty[Any]

  def freshName(prefix: String): String = {
    names += 1
    s"${prefix}_$names"
  }

  def addReferenceObj(name: String, obj: Any, className: String = null): String = {
    references += obj
    val cls = if (className == null) obj.getClass.getName else className
    s"(($cls) references[${references.length - 1}] /* $name */)"
  }
}

object CodeGenerator {
  def javaType(dataType: DataType): String = dataType match {
    case BooleanType => "boolean"
    case IntegerType => "int"
    case LongType | TimestampType | TimestampNTZType | _: DayTimeIntervalType => "long"
    case VariantType => classOf[VariantVal].getName
    case _ => "Object"
  }

  def defaultValue(dataType: DataType): String = javaType(dataType) match {
    case "boolean" => "false"
    case "int" | "long" => "-1"
    case _ => "null"
  }
}

/** Generated code falls back to calling `eval`. */
trait CodegenFallback extends Expression {
  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    val ref = ctx.addReferenceObj("expr", this)
    // Leaves the value typed Object, while Spark declares it with the Java type of dataType and
    // casts the boxed result when it is not null.
    ev.copy(code = Block(s"Object ${ev.value} = $ref.eval(i); boolean ${ev.isNull} = ${ev.value} == null;"))
  }
}
