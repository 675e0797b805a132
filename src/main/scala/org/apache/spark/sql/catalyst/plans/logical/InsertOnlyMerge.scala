/*
 * Logical write command that sends a query's rows into a table through the V2 write path, matches
 * columns by position, never evolves the schema and asks only for the insert privilege.
 */
package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.analysis.NamedRelation
import org.apache.spark.sql.connector.catalog.TableWritePrivilege
import org.apache.spark.sql.connector.write.Write

case class InsertOnlyMerge(
    table: NamedRelation,
    query: LogicalPlan,
    write: Option[Write] = None,
    analyzedQuery: Option[LogicalPlan] = None) extends V2WriteCommand with TransactionalWrite {

  override val isByName: Boolean = false

  override def withNewQuery(newQuery: LogicalPlan): InsertOnlyMerge = copy(query = newQuery)
  override def withNewTable(newTable: NamedRelation): InsertOnlyMerge = copy(table = newTable)
  override val withSchemaEvolution: Boolean = false

  /**
   * Snapshots the current query into analyzedQuery and leaves the other fields unchanged.
   */
  override def storeAnalyzedQuery(): Command = copy(analyzedQuery = Some(query))

  override val writePrivileges: Set[TableWritePrivilege] = Set(TableWritePrivilege.INSERT)

  /**
   * The query is the only child, so swapping the child replaces query.
   */
  override protected def withNewChildInternal(newChild: LogicalPlan): InsertOnlyMerge =
    copy(query = newChild)
}
