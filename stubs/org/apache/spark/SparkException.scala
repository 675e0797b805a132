// Stand-in of the engine's error type: an exception that carries its error condition and its
// message parameters.
package org.apache.spark

class SparkException(
    val errorClass: String,
    val messageParameters: Map[String, String])
  extends RuntimeException(
    s"[$errorClass] " + messageParameters.map { case (k, v) => s"$k=$v" }.mkString(", "))

object SparkException {
  def internalError(message: String): SparkException =
    new SparkException("INTERNAL_ERROR", Map("message" -> message))
}
