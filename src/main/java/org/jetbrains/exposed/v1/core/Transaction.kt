/*
 * Wraps table and column names in double quotes; fullIdentity joins the two with a dot, as in
 * "items"."id".
 */
package org.jetbrains.exposed.v1.core

import org.jetbrains.exposed.v1.core.vendors.DatabaseDialect

class Transaction(val dialect: DatabaseDialect) {
    fun identity(table: Table): String = "\"${table.tableName}\""

    fun identity(column: Column<*>): String = "\"${column.name}\""

    fun fullIdentity(column: Column<*>): String = "${identity(column.table)}.${identity(column)}"
}
