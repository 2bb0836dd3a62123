/*
 * A dialect bundles its name, which appears in unsupported-operation messages, with providers for
 * data-type and function SQL. precessOrderByClause writes the expression, a space, and then ASC or
 * DESC.
 */
package org.jetbrains.exposed.v1.core.vendors

import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.QueryBuilder
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.append
import org.jetbrains.exposed.v1.core.transactions.currentTransaction

interface DatabaseDialect {
    val name: String
    val dataTypeProvider: DataTypeProvider
    val functionProvider: FunctionProvider
}

open class DataTypeProvider {
    fun precessOrderByClause(queryBuilder: QueryBuilder, expression: Expression<*>, sortOrder: SortOrder) {
        queryBuilder.append(expression, " ", sortOrder.name)
    }
}

object RedshiftDialect : DatabaseDialect {
    override val name: String = "Redshift"
    override val dataTypeProvider: DataTypeProvider = DataTypeProvider()
    override val functionProvider: FunctionProvider = RedshiftFunctionProvider
}

/**
 * Read on each access from the thread's current transaction, so it throws when no transaction is
 * active.
 */
val currentDialect: DatabaseDialect get() = currentTransaction().dialect
