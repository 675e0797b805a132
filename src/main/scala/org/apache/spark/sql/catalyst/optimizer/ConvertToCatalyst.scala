package org.apache.spark.sql.catalyst.optimizer

import java.util.IdentityHashMap

import scala.collection.mutable

import org.apache.spark.internal.LogKeys._
import org.apache.spark.internal.MDC
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.{LAMBDA_FUNCTION, OUTER_REFERENCE, TRANSPILED_PYTHON_UDF, TRANSPILED_UDF_PARAMETER}
import org.apache.spark.sql.errors.QueryCompilationErrors
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConf.ATTEMPT_TRANSPILATION_OF_PYTHON_UDFS

/**
 * This rule replaces expressions that are wrapped in a [[TranspiledPythonUDF]] expression with its
 * "transpiled" form. This form is composed of built-in expressions and is meant to replace the
 * UDF.
 *
 * This rule must run safely regardless of whether transpilation is enabled. When transpilation is
 * disabled, we still expect this rule to handle TranspiledPythonUDF expressions appropriately, by
 * replacing them with the original PythonUDF.
 */
object ConvertToCatalyst extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = {
    if (!plan.containsPattern(TRANSPILED_PYTHON_UDF)) {
      return plan
    }

    plan.transformDownWithSubqueriesAndPruning(
      _.containsPattern(TRANSPILED_PYTHON_UDF),
      ruleId) {
      // The pattern bit is a quick filter, and the exists check then confirms an actual call is
      // present before converting.
      case p: LogicalPlan if p.expressions.exists(
          e => e.containsPattern(TRANSPILED_PYTHON_UDF) && e.exists {
            case _: TranspiledPythonUDF => true
            case _ => false
          }) =>
        convertOperator(p)
      case p => p
    }
  }

  private def callIsIntact(s: TranspiledPythonUDF): Boolean = s.pythonUDFExpr match {
    case _: PythonFuncExpression => true
    case a: AggregateExpression =>
      a.aggregateFunction.isInstanceOf[PythonFuncExpression]
    case _ => false
  }

  /**
   * Converts an operator that carries transpiled Python UDFs, preferring to share repeated work
   * between a UDF's parameters.
   *
   * A parameter that the transpiled body reads more than once, and whose argument is not cheap to
   * repeat, is computed once as a column of a [[Project]] placed below the operator. A [[Project]]
   * above keeps the operator's output when those columns would otherwise widen it.
   * First we try to share computations. If that fails, we try without sharing once more.
   */
  private def convertOperator(p: LogicalPlan): LogicalPlan =
    // The retry cannot fail: without columns no hook is built, so no column is ever added and the
    // second attempt always returns Some.
    convertOperator(p, withColumns = true)
      .getOrElse(convertOperator(p, withColumns = false).get)

  private def convertOperator(p: LogicalPlan, withColumns: Boolean): Option[LogicalPlan] = {
    val extraColumns = mutable.ArrayBuffer.empty[Alias]
    val columnByKey = new mutable.HashMap[ShareKey, Alias]
    var nextCallId = 0L
    val callIds = new IdentityHashMap[TranspiledPythonUDF, java.lang.Long]

    // Decides how each transpiled call in this operator joins its parameters in. If it returns
    // `None`, the call keeps its Python form.
    val preEvaluate: Option[PreEvaluate] = if (withColumns &&
        p.children.length == 1 && !p.isInstanceOf[Command] &&
        !p.isInstanceOf[Aggregate] && !p.children.head.isInstanceOf[Aggregate]) {
      val child = p.children.head
      // A join below the operator keeps nondeterministic parameters from being placed as columns.
      lazy val joinBelow = child.exists(_.isInstanceOf[Join])
      Some((call: TranspiledPythonUDF, args: Seq[Expression], option: Expression) => {
        // Identity keys give each call site its own id, even when two calls are equal, so
        // nondeterministic arguments of different calls never share a column. Ids start at 1.
        val callId = callIds.computeIfAbsent(call, _ => { nextCallId += 1; nextCallId })
        def keyOf(index: Int): ShareKey = shareKey(args(index), callId, index)
        val reads = TranspiledUDFParameter.referencedIndexes(option)
        // Counts are per key, not per index, so f(x + 1, x + 1) with a body reading each parameter
        // once still counts two reads of the same argument and shares one column.
        val readsPerKey = reads.groupBy(keyOf).map { case (k, is) => k -> is.length }
        val owed = mustPreEvaluate(args, option)
        val shared = reads.distinct.filter { index =>
          readsPerKey(keyOf(index)) > 1 &&
            !cheapToRepeat(args(index)) &&
            canPlaceColumn(args(index), child, joinBelow)
        }
        // If any parameter that must be evaluated once cannot become a column, the whole call
        // keeps its Python form.
        if (!owed.forall(shared.contains)) {
          None
        } else if (shared.isEmpty) {
          // Nothing must be evaluated once, so the arguments are substituted as they are.
          Some(TranspiledUDFParameter.substitute(option, args))
        } else {
          // Shared parameters become columns of a project right below the operator; parameters
          // with the same key reuse the same column.
          val byIndex = shared.map(index =>
            index -> columnByKey.getOrElseUpdate(keyOf(index), {
              val exprId = NamedExpression.newExprId
              // Naming by the fresh expression id keeps column names unique within the operator.
              val alias = Alias(args(index), s"_udf_param_${exprId.id}")(exprId)
              extraColumns += alias
              alias
            })).toMap
          Some(TranspiledUDFParameter.substitute(option, i => byIndex.get(i)
            .map(alias => alias.toAttribute: Expression).getOrElse(args(i))))
        }
      })
    } else {
      None
    }

    val converted = p.mapExpressions(e => if (e.containsPattern(TRANSPILED_PYTHON_UDF)) {
      applyExpr(e, parentIsUdf = false, preEvaluate, inLambda = false)
    } else {
      e
    })
    // Keep only the columns the converted operator reads; the others would otherwise widen its
    // output.
    val read = AttributeSet(converted.expressions.flatMap(_.references))
    // Columns can be orphaned: nested calls add columns while the body is converted, and that body
    // is dropped if the enclosing call then falls back to Python.
    val columns = extraColumns.filter(a => read.contains(a.toAttribute)).toSeq
    if (columns.isEmpty) {
      Some(converted)
    } else {
      val child = p.children.head
      val widened = converted.withNewChildren(Seq(Project(child.output ++ columns, child)))
      // Operators that compute their own output, such as a project, cannot pass the new columns
      // through. Failing here drops sharing for the whole operator.
      if (p.output.length > widened.output.length || !p.outputSet.subsetOf(widened.outputSet)) {
        None
      } else if (p.output.length < widened.output.length) {
        // Operators that pass their child's output through, such as a filter, now expose the extra
        // columns, so they are trimmed back to the original output.
        Some(Project(p.output, widened))
      } else {
        Some(widened)
      }
    }
  }

  /** Identifies repeated occurrences of the same parameter during conversion. */
  private sealed trait ShareKey
  private case class DeterministicKey(canonical: Expression, nullable: Boolean) extends ShareKey
  private case class NondeterministicKey(callId: Long, index: Int) extends ShareKey

  private def shareKey(arg: Expression, callId: Long, index: Int): ShareKey =
    // Two arguments share a column only if both their canonical form and their nullability match.
    if (arg.deterministic) DeterministicKey(arg.canonicalized, arg.nullable)
    // Nondeterministic arguments are never deduplicated. We key on the use site instead.
    else NondeterministicKey(callId, index)

  /**
   * Whether the argument may be placed as a column of a project over the operator's child.
   */
  private def canPlaceColumn(
      arg: Expression, child: LogicalPlan, joinBelow: => Boolean): Boolean =
  // Nondeterministic arguments are only placed when there is no join below.
    (arg.deterministic || !joinBelow) &&
    // The placing project above the child must be able to reach the argument's attributes.
    arg.references.subsetOf(child.outputSet) &&
    // The argument must be allowed in a project.
    PlanHelper.specialExpressionsInUnsupportedOperator(
      Project(Seq(Alias(arg, "_udf_param")(ExprId(0))), child)).isEmpty &&
    // Outer references are only placed when inner query decorrelation is enabled.
    ((conf.decorrelateInnerQueryEnabled && conf.decorrelateInnerQueryEnabledForExistsIn) ||
      !arg.containsPattern(OUTER_REFERENCE)) &&
    // Arguments that still contain a parameter placeholder are not placed.
    (!arg.containsPattern(TRANSPILED_UDF_PARAMETER) ||
      !arg.exists(_.isInstanceOf[TranspiledUDFParameter]))

  /**
   * Substitutes a call's arguments into its transpiled body, or gives `None` to keep the call in
   * Python.
   */
  private type PreEvaluate =
    (TranspiledPythonUDF, Seq[Expression], Expression) => Option[Expression]

  /**
   * The parameters the body reads more than once whose arguments are not cheap to repeat. Each of
   * these must be evaluated only once.
   */
  private def mustPreEvaluate(args: Seq[Expression], option: Expression): Set[Int] =
    // For example, a body reading parameter 0 twice with argument a * b gives {0}.
    TranspiledUDFParameter.referencedIndexes(option).groupBy(identity)
      .collect { case (index, reads) if
          reads.length > 1 && !cheapToRepeat(args(index)) => index }.toSet

  /** Whether the argument is a parameter or cheap, deterministic work. */
  private def cheapToRepeat(arg: Expression): Boolean = arg match {
    // A placeholder is only a reference to an outer parameter, so repeating it costs nothing.
    case _: TranspiledUDFParameter => true
    case _ => arg.deterministic && CollapseProject.isCheap(arg)
  }

  /**
   * Recursively iterates over the expression tree. If `expression` is a
   * `TranspiledPythonUDF`, its Catalyst counterpart in `transpiledOptions` is returned. Otherwise
   * an equivalent expression with transformed children is returned.
   *
   * For any `TranspiledPythonUDF` that cannot be transpiled into a Catalyst expression, the
   * `pythonUDFExpr` expression is used.
   *
   * @param parentIsUdf Whether `expression`'s parent is a scalar Python UDF.
   */
  def applyExpr(expression: Expression, parentIsUdf: Boolean = false): Expression =
    applyExpr(expression, parentIsUdf, preEvaluate = None, inLambda = false)

  /**
   * Recursive implementation of [[applyExpr]] that keeps track of whether it is inside a
   * lambda function and, when converting an operator, a hook that decides how each parameter
   * expression is joined in.
   */
  private def applyExpr(expression: Expression, parentIsUdf: Boolean,
      preEvaluate: Option[PreEvaluate], inLambda: Boolean): Expression = {
    if (!expression.containsPattern(TRANSPILED_PYTHON_UDF)) {
      return expression
    }

    expression match {
      case t: TranspiledPythonUDF =>
        // Keeps the Python UDF and converts its children.
        def keepPython(): Expression =
          t.pythonUDFExpr.mapChildren(applyExpr(_, parentIsUdf = true, preEvaluate, inLambda))
        if (!conf.getConf(SQLConf.ANSI_ENABLED)) {
          // @TODO: associate warnings with queries to avoid spamming the user
          logWarning(log"Skipping Python UDF transpilation: " +
            log"${MDC(CONFIG, SQLConf.ANSI_ENABLED.key)} is disabled. The transpiler " +
            log"targets ANSI semantics and refuses to rewrite plans under non-ANSI mode. " +
            log"Enable ANSI or disable transpilation to silence this warning.")
          keepPython()
        } else if (!conf.getConf(ATTEMPT_TRANSPILATION_OF_PYTHON_UDFS)) {
          // @TODO: associate warnings with queries to avoid spamming the user
          logWarning(log"Skipping Python UDF transpilation: " +
            log"${MDC(CONFIG, ATTEMPT_TRANSPILATION_OF_PYTHON_UDFS.key)} " +
            log"is disabled but we still got TranspiledPythonUDFs in our plan.")
          keepPython()
        } else if (!callIsIntact(t)) {
          keepPython()
        } else if (inLambda || t.transpiledOptions.headOption
            .exists(_.containsPattern(LAMBDA_FUNCTION))) {
          // Calls inside a lambda function, or whose transpiled form contains one, stay in Python.
          keepPython()
        } else if (parentIsUdf && t.hasOnlyPythonUDFInputs) {
          // If the parent is a UDF, we only transpile if the inputs have any non-UDF children.
          keepPython()
        } else {
          t.transpiledOptions.headOption match {
            case None => keepPython()
            case Some(catalystExpr) =>
              // Placeholder indexes must lie between 0 and the UDF's arity (exclusive).
              val reads = TranspiledUDFParameter.referencedIndexes(catalystExpr)
              val read = reads.toSet
              // An out-of-range index is a compilation error, not a fallback to Python.
              reads.find(i => i < 0 || i >= t.arguments.length)
                   .foreach(i => throw QueryCompilationErrors.invalidUDFParameterPlaceholderIndex(
                     i, t.arguments.length))
              // Transpile only the parameters the transpiled body reads and keep the others as-is.
              val args = t.arguments.zipWithIndex.map {
                // Arguments the body never reads are left unconverted because substitution
                // discards them.
                case (arg, i) if read.contains(i) =>
                  applyExpr(arg, parentIsUdf = false, preEvaluate, inLambda)
                case (arg, _) => arg
              }

              // The body is converted first so that nested calls inside it are settled before
              // parameters are substituted.
              val option = applyExpr(catalystExpr, parentIsUdf = false, preEvaluate, inLambda)
              val substituted: Option[Expression] = preEvaluate match {
                case Some(f) => f(t, args, option)
                case None =>
                  // Without a hook, a costly argument read more than once would be evaluated
                  // repeatedly, so the call keeps its Python form.
                  Option.when(mustPreEvaluate(args, option).isEmpty)(
                    TranspiledUDFParameter.substitute(option, args))
              }
              substituted.getOrElse(keepPython())
          }
        }

      case _ =>
        // Only a scalar Python UDF marks its children as having a UDF parent. Once inside a
        // lambda, every descendant stays marked as in a lambda.
        expression.mapChildren(applyExpr(_, PythonUDF.isScalarPythonUDF(expression), preEvaluate,
          inLambda || expression.isInstanceOf[LambdaFunction]))
    }
  }
}
