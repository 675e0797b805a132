/*
 * Wraps a value expression so that a non-null string from a second expression aborts evaluation
 * with an invalid variant cast error naming the value's type. Interpreted and generated code
 * follow the same order: evaluate the error child, throw if it is non-null, otherwise evaluate the
 * value child and pass it through with its own null flag. The companion object holds the throwing
 * helper that the generated Java calls.
 */
package org.apache.spark.sql.catalyst.expressions.variant

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BinaryExpression, Expression, ExpectsInputTypes}
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, CodeGenerator, ExprCode}
import org.apache.spark.sql.catalyst.expressions.codegen.Block._
import org.apache.spark.sql.errors.QueryErrorsBase
import org.apache.spark.sql.errors.QueryExecutionErrors.invalidVariantCast
import org.apache.spark.sql.types.{AbstractDataType, AnyDataType, DataType, StringType}
import org.apache.spark.unsafe.types.UTF8String

// Returns `value` when `castError` is null. Otherwise throws an invalid variant cast error
// with the message in `castError` and `dataType` as the target type.
case class UnwrapVariantCastError(castError: Expression, value: Expression)
    extends BinaryExpression with ExpectsInputTypes with QueryErrorsBase {

  override def left: Expression = castError
  override def right: Expression = value

  override def inputTypes: Seq[AbstractDataType] =
    Seq(StringType, AnyDataType)

  override def dataType: DataType = value.dataType

  /**
   * Always reported nullable, whatever the value child says, so consumers always check the null
   * flag.
   */
  override def nullable: Boolean = true

  override def eval(input: InternalRow): Any = {
    val err = castError.eval(input)
    // The error child is checked first, so the value child is never evaluated for a row whose cast
    // failed.
    if (err != null) {
      throw invalidVariantCast(err.asInstanceOf[UTF8String].toString, dataType)
    }
    value.eval(input)
  }

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    // dataType goes into generated code as a reference object, so the thrown error names the same
    // type that interpreted eval uses.
    val dataTypeRef = ctx.addReferenceObj(
      "dataType", dataType, classOf[DataType].getName)
    // Dropping the trailing `$` gives the companion's class name, whose static forwarder for
    // throwInvalidVariantCast the Java code can call.
    val cls = UnwrapVariantCastError.getClass.getName.stripSuffix("$")
    val castEval = castError.genCode(ctx)
    val valueEval = value.genCode(ctx)
    val javaType = CodeGenerator.javaType(dataType)
    val code = code"""
      ${castEval.code}
      if (!${castEval.isNull}) {
        $cls.throwInvalidVariantCast(${castEval.value}, $dataTypeRef);
      }
      ${valueEval.code}
      boolean ${ev.isNull} = ${valueEval.isNull};
      $javaType ${ev.value} = ${valueEval.value};
    """
    // The result's isNull and value variables are declared inside this code block, after the error
    // check.
    ev.copy(code = code)
  }

  override protected def withNewChildrenInternal(newLeft: Expression,
      newRight: Expression): UnwrapVariantCastError =
    copy(castError = newLeft, value = newRight)
}

object UnwrapVariantCastError {
  // Helper function used by doGenCode.
  def throwInvalidVariantCast(error: UTF8String, dataType: DataType): Unit =
    throw invalidVariantCast(error.toString, dataType)
}
