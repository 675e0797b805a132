package org.apache.spark.sql.catalyst.plans.logical

import org.apache.spark.sql.connector.catalog.TableWritePrivilege

/**
 * A write command that runs as one transaction: it asks for the privileges it needs on the
 * target table, and keeps its analyzed query.
 */
trait TransactionalWrite extends V2WriteCommand {
  def writePrivileges: Set[TableWritePrivilege]
  def storeAnalyzedQuery(): Command
}
