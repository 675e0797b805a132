// Stand-in of the engine's connector types that the plan nodes name.
package org.apache.spark.sql.connector

package expressions {
  trait Transform
}

package write {
  trait Write
}

package catalog {
  sealed trait TableWritePrivilege

  object TableWritePrivilege {
    case object INSERT extends TableWritePrivilege
  }
}
