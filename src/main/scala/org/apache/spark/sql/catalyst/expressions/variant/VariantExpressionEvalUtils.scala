package org.apache.spark.sql.catalyst.expressions.variant

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import scala.util.control.NoStackTrace

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{ArrayNode, JsonNodeFactory, ObjectNode}

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.types._
import org.apache.spark.types.variant.VariantBuilder
import org.apache.spark.types.variant.VariantBuilder.PathSegment.{Index, Key}
import org.apache.spark.unsafe.types.{UTF8String, VariantVal}

/**
 * The evaluation of the variant mutation functions. Each mutation works on a deep copy of the
 * input's tree, so the input is never changed.
 */
object VariantExpressionEvalUtils {
  private val nodes = JsonNodeFactory.instance

  // One path segment: `.name`, `['name']`, `["name"]` or `[n]`.
  private val segmentPattern = """\.([^.\[]+)|\['([^']*)'\]|\["([^"]*)"\]|\[(\d+)\]""".r

  /** A failure of a mutation, with its error condition; the caller adds the path and function. */
  private case class Conflict(condition: String) extends RuntimeException with NoStackTrace

  private def typeMismatch = Conflict("VARIANT_PATH_TYPE_MISMATCH")

  /**
   * Parses a JSONPath: `$` followed by segments `.name`, `['name']`, `["name"]` or `[n]`, where
   * `n` is a non-negative integer. `$` alone is refused unless `allowEmpty`. A malformed path
   * throws INVALID_VARIANT_PATH naming the path and `functionName`.
   */
  def parseVariantPath(path: String, functionName: String,
      allowEmpty: Boolean = false): Array[VariantPathSegment] = {
    def invalid = new SparkException(
      "INVALID_VARIANT_PATH", Map("path" -> path, "functionName" -> functionName))
    if (!path.startsWith("$")) throw invalid
    val segments = ArrayBuffer.empty[VariantPathSegment]
    var pos = 1
    while (pos < path.length) {
      val m = segmentPattern.findPrefixMatchOf(path.substring(pos)).getOrElse(throw invalid)
      segments += (m.group(4) match {
        case null => VariantObjectKey(m.subgroups.find(_ != null).get)
        case n => VariantArrayIndex(n.toIntOption.getOrElse(throw invalid))
      })
      pos += m.end
    }
    if (segments.isEmpty && !allowEmpty) throw invalid
    segments.toArray
  }

  def toJavaSegments(segments: Array[VariantPathSegment]): Array[VariantBuilder.PathSegment] =
    segments.map {
      case VariantObjectKey(key) => Key(key)
      case VariantArrayIndex(index) => Index(index)
    }

  /**
   * Inserts the value at the path: a new object field (an existing one fails), or an array
   * element at the index, shifting later elements right and padding with nulls past the end.
   * Missing parents are created.
   */
  def insertAtPath(input: VariantVal, segments: Array[VariantBuilder.PathSegment], pathStr: String,
      value: Any, valueType: DataType, functionName: String, failOnError: Boolean): VariantVal =
    mutate(input, pathStr, functionName, failOnError) { root =>
      val parent = walk(root, segments, segments.length - 1, create = true)
      (child(parent, segments.last), segments.last) match {
        case (null, seg) => put(parent, seg, toNode(value, valueType))
        case (_, Index(i)) => parent.asInstanceOf[ArrayNode].insert(i, toNode(value, valueType))
        case _ => throw Conflict("VARIANT_FIELD_ALREADY_EXISTS")
      }
      new VariantVal(root)
    }

  def insertAtPath(input: VariantVal, path: UTF8String,
      value: Any, valueType: DataType, functionName: String, failOnError: Boolean): VariantVal = {
    val pathStr = path.toString
    insertAtPath(input, toJavaSegments(parseVariantPath(pathStr, functionName)), pathStr,
      value, valueType, functionName, failOnError)
  }

  /**
   * Replaces the field or element at the path. A missing one, and its missing parents, are
   * created as `insertAtPath` does if `createIfMissing`, otherwise the input is returned as is.
   */
  def setAtPath(input: VariantVal, segments: Array[VariantBuilder.PathSegment], pathStr: String,
      value: Any, valueType: DataType, createIfMissing: Boolean, functionName: String,
      failOnError: Boolean): VariantVal =
    mutate(input, pathStr, functionName, failOnError) { root =>
      val parent = walk(root, segments, segments.length - 1, createIfMissing)
      if (parent == null || (child(parent, segments.last) == null && !createIfMissing)) input
      else {
        put(parent, segments.last, toNode(value, valueType))
        new VariantVal(root)
      }
    }

  def setAtPath(input: VariantVal, path: UTF8String,
      value: Any, valueType: DataType, createIfMissing: Boolean, functionName: String,
      failOnError: Boolean): VariantVal = {
    val pathStr = path.toString
    setAtPath(input, toJavaSegments(parseVariantPath(pathStr, functionName)), pathStr,
      value, valueType, createIfMissing, functionName, failOnError)
  }

  /**
   * Appends the value to the array at the path (the root for no segments). An absent key or
   * index returns the input as is; a target that is not an array fails.
   */
  def arrayAppendAtPath(input: VariantVal, segments: Array[VariantBuilder.PathSegment],
      pathStr: String, value: Any, valueType: DataType, functionName: String,
      failOnError: Boolean): VariantVal =
    mutate(input, pathStr, functionName, failOnError) { root =>
      walk(root, segments, segments.length, create = false) match {
        case null => input
        case array: ArrayNode =>
          array.add(toNode(value, valueType))
          new VariantVal(root)
        case _ => throw typeMismatch
      }
    }

  def arrayAppendAtPath(input: VariantVal, path: UTF8String,
      value: Any, valueType: DataType, functionName: String, failOnError: Boolean): VariantVal = {
    val pathStr = path.toString
    val segments = parseVariantPath(pathStr, functionName, allowEmpty = true)
    arrayAppendAtPath(input, toJavaSegments(segments), pathStr, value, valueType, functionName,
      failOnError)
  }

  /**
   * Removes the field or element at the path. One that is absent, or that the path can't reach,
   * leaves the input as is.
   */
  def deleteAtPath(input: VariantVal, segments: Array[VariantBuilder.PathSegment]): VariantVal = {
    val root = input.value.deepCopy[JsonNode]()
    try {
      (walk(root, segments, segments.length - 1, create = false), segments.last) match {
        case (obj: ObjectNode, Key(k)) if obj.has(k) =>
          obj.remove(k)
          new VariantVal(root)
        case (array: ArrayNode, Index(i)) if i < array.size =>
          array.remove(i)
          new VariantVal(root)
        case _ => input
      }
    } catch {
      case _: Conflict => input
    }
  }

  def deleteAtPath(input: VariantVal, path: UTF8String): VariantVal =
    deleteAtPath(input, toJavaSegments(parseVariantPath(path.toString, "variant_delete")))

  /**
   * Removes, at every depth, object fields that are variant nulls, and array elements that are
   * variant nulls if `includeArrays`. A top-level variant null is kept.
   */
  def stripNulls(v: VariantVal, includeArrays: Boolean): VariantVal =
    new VariantVal(strip(v.value, includeArrays))

  private def strip(node: JsonNode, includeArrays: Boolean): JsonNode = node match {
    case obj: ObjectNode =>
      val out = nodes.objectNode()
      obj.properties.asScala.filterNot(_.getValue.isNull)
        .foreach(e => out.set[JsonNode](e.getKey, strip(e.getValue, includeArrays)))
      out
    case array: ArrayNode =>
      val out = nodes.arrayNode()
      array.asScala.filterNot(includeArrays && _.isNull)
        .foreach(e => out.add(strip(e, includeArrays)))
      out
    case other => other
  }

  /**
   * Runs `f` on a deep copy of the input's tree. A `Conflict` throws its error naming the path
   * and the function if `failOnError`, otherwise gives null.
   */
  private def mutate(input: VariantVal, pathStr: String, functionName: String,
      failOnError: Boolean)(f: JsonNode => VariantVal): VariantVal =
    try f(input.value.deepCopy[JsonNode]()) catch {
      case Conflict(condition) if failOnError =>
        throw new SparkException(condition, Map("path" -> pathStr, "functionName" -> functionName))
      case _: Conflict => null
    }

  /**
   * Follows the first `n` segments from `root`. An absent step gives null, or if `create` is
   * set, is created as an object or an array for the kind of the segment that follows it.
   */
  private def walk(root: JsonNode, segments: Array[VariantBuilder.PathSegment], n: Int,
      create: Boolean): JsonNode =
    (0 until n).foldLeft(root) { (node, i) =>
      if (node == null) null
      else child(node, segments(i)) match {
        case null if create => put(node, segments(i), segments(i + 1) match {
          case Key(_) => nodes.objectNode()
          case Index(_) => nodes.arrayNode()
        })
        case c => c
      }
    }

  /**
   * The child at `seg`, or null if absent. A key on a non-object or an index on a non-array
   * fails.
   */
  private def child(node: JsonNode, seg: VariantBuilder.PathSegment): JsonNode =
    (node, seg) match {
      case (obj: ObjectNode, Key(k)) => obj.get(k)
      case (array: ArrayNode, Index(i)) => if (i < array.size) array.get(i) else null
      case _ => throw typeMismatch
    }

  /** Puts `value` at `seg`, replacing what is there and padding an array with nulls up to it. */
  private def put(node: JsonNode, seg: VariantBuilder.PathSegment, value: JsonNode): JsonNode = {
    (node, seg) match {
      case (obj: ObjectNode, Key(k)) => obj.set[JsonNode](k, value)
      case (array: ArrayNode, Index(i)) =>
        while (array.size < i) array.addNull()
        if (i < array.size) array.set(i, value) else array.add(value)
      case _ => throw typeMismatch
    }
    value
  }

  /** The JSON node of a raw value of the given type; a variant goes in as it is. */
  private def toNode(value: Any, dataType: DataType): JsonNode = dataType match {
    case _ if value == null => nodes.nullNode()
    case BooleanType => nodes.booleanNode(value.asInstanceOf[Boolean])
    case ByteType => nodes.numberNode(value.asInstanceOf[Byte])
    case IntegerType => nodes.numberNode(value.asInstanceOf[Int])
    case LongType => nodes.numberNode(value.asInstanceOf[Long])
    case FloatType => nodes.numberNode(value.asInstanceOf[Float])
    case DoubleType => nodes.numberNode(value.asInstanceOf[Double])
    case StringType => nodes.textNode(value.toString)
    case VariantType => value.asInstanceOf[VariantVal].value
    case ArrayType(elementType, _) =>
      val out = nodes.arrayNode()
      value.asInstanceOf[ArrayData].foreach(elementType, (_, e) => out.add(toNode(e, elementType)))
      out
  }
}
