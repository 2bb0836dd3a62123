/*
 * Base class for dialect-specific SQL. The abstract functions write vendor syntax into a given
 * QueryBuilder or return it as text, and the open builders assemble UPDATE, DELETE, MERGE and
 * EXPLAIN strings. Table and column names come from the Transaction passed in, while Expression
 * arguments render through the thread's current transaction, so an active transaction is needed.
 * merge and mergeSelect share appendOnAndClauses, which writes the ON condition and then each WHEN
 * clause in list order. A dialect can override a builder and call throwUnsupportedException to
 * reject a form.
 */
package org.jetbrains.exposed.v1.core.vendors

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.GroupConcat
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.QueryAlias
import org.jetbrains.exposed.v1.core.QueryBuilder
import org.jetbrains.exposed.v1.core.Sequence
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.append
import org.jetbrains.exposed.v1.core.appendTo
import org.jetbrains.exposed.v1.core.statements.MergeStatement
import org.jetbrains.exposed.v1.core.statements.MergeStatement.ClauseAction
import org.jetbrains.exposed.v1.exceptions.throwUnsupportedException

abstract class FunctionProvider {
    abstract fun nextVal(seq: Sequence, builder: QueryBuilder)

    abstract fun random(seed: Int?): String

    abstract fun concat(separator: String, queryBuilder: QueryBuilder, vararg expr: Expression<*>)

    abstract fun <T : String?> groupConcat(expr: GroupConcat<T>, queryBuilder: QueryBuilder)

    abstract fun <T : String?> locate(queryBuilder: QueryBuilder, expr: Expression<T>, substring: String)

    abstract fun <T : String?> regexp(
        expr1: Expression<T>,
        pattern: Expression<String>,
        caseSensitive: Boolean,
        queryBuilder: QueryBuilder
    )

    abstract fun <T> date(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> time(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> year(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> month(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> day(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> hour(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> minute(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun <T> second(expr: Expression<T>, queryBuilder: QueryBuilder)

    abstract fun upsert(
        table: Table,
        data: List<Pair<Column<*>, Any?>>,
        expression: String,
        onUpdate: List<Pair<Column<*>, Any?>>,
        keyColumns: List<Column<*>>,
        where: Op<Boolean>?,
        transaction: Transaction
    ): String

    /**
     * The builder is prepared, so each plain value becomes ?. With Items, [name to "a"] and id eq
     * 1, this gives UPDATE "items" SET "name"=? WHERE "items"."id" = ?. The SET side uses bare
     * names and the condition uses full ones.
     */
    open fun update(
        target: Table,
        columnsAndValues: List<Pair<Column<*>, Any?>>,
        limit: Int?,
        where: Op<Boolean>?,
        transaction: Transaction
    ): String = QueryBuilder(true).apply {
        +"UPDATE "
        target.describe(transaction, this)
        columnsAndValues.appendTo(prefix = " SET ") { (column, value) -> appendSet(column, value, transaction) }
        where?.let { append(" WHERE ", it) }
        limit?.let { +" LIMIT $it" }
    }.toString()

    /**
     * IGNORE throws before any text is built; where is raw SQL copied verbatim after WHERE.
     */
    open fun delete(ignore: Boolean, table: Table, where: String?, limit: Int?, transaction: Transaction): String {
        if (ignore) {
            transaction.throwUnsupportedException("DELETE does not support IGNORE")
        }
        return QueryBuilder(true).apply {
            +"DELETE FROM "
            table.describe(transaction, this)
            where?.let { +" WHERE $it" }
            limit?.let { +" LIMIT $it" }
        }.toString()
    }

    open fun merge(
        dest: Table,
        source: Table,
        transaction: Transaction,
        clauses: List<MergeStatement.Clause>,
        on: Op<Boolean>?
    ): String {
        // A null condition fails with IllegalArgumentException; after this check, on is passed on
        // as non-null.
        requireNotNull(on) { "MERGE requires an ON condition" }
        return QueryBuilder(true).apply {
            +"MERGE INTO "
            dest.describe(transaction, this)
            +" USING "
            source.describe(transaction, this)
            appendOnAndClauses(on, clauses, transaction)
        }.toString()
    }

    /**
     * source.sql is embedded verbatim in parentheses under its alias; prepared decides whether
     * clause values become ? or inline literals.
     */
    open fun mergeSelect(
        dest: Table,
        source: QueryAlias,
        transaction: Transaction,
        clauses: List<MergeStatement.Clause>,
        on: Op<Boolean>,
        prepared: Boolean
    ): String = QueryBuilder(prepared).apply {
        +"MERGE INTO "
        dest.describe(transaction, this)
        +" USING (${source.sql}) AS ${source.alias}"
        appendOnAndClauses(on, clauses, transaction)
    }.toString()

    private fun QueryBuilder.appendOnAndClauses(
        on: Op<Boolean>,
        clauses: List<MergeStatement.Clause>,
        transaction: Transaction
    ) {
        append(" ON (", on, ")")
        // Each clause becomes WHEN MATCHED or WHEN NOT MATCHED (with the underscore turned into a
        // space), then an optional AND condition, THEN, and the action.
        clauses.forEach { clause ->
            +" WHEN ${clause.type.name.replace('_', ' ')}"
            clause.and?.let { append(" AND ", it) }
            +" THEN "
            when (clause.action) {
                ClauseAction.UPDATE -> clause.arguments.appendTo(prefix = "UPDATE SET ") { (column, value) ->
                    appendSet(column, value, transaction)
                }
                ClauseAction.DELETE -> +"DELETE"
                ClauseAction.INSERT -> {
                    // Column names and values are read from the same list in the same order, so
                    // their positions line up: [name to "a"] gives INSERT ("name") VALUES (?).
                    clause.arguments.appendTo(prefix = "INSERT (", postfix = ")") { +transaction.identity(it.first) }
                    clause.arguments.appendTo(prefix = " VALUES (", postfix = ")") { (column, value) ->
                        appendValue(column, value)
                    }
                }
            }
        }
    }

    /**
     * Writes "name"=value, with the bare column name and no spaces.
     */
    private fun QueryBuilder.appendSet(column: Column<*>, value: Any?, transaction: Transaction) {
        append(transaction.identity(column), "=")
        appendValue(column, value)
    }

    /** An [Expression] is written as SQL; any other value is bound as an argument. */
    private fun QueryBuilder.appendValue(column: Column<*>, value: Any?) {
        // Source.name, for example, renders inline as "src"."name", while "a" becomes ? or 'a'.
        if (value is Expression<*>) append(value) else registerArgument(column, value)
    }

    /**
     * listOfNotNull drops ANALYZE when analyze is false and drops options when they are null, so
     * (false, "verbose", "SELECT 1") gives EXPLAIN verbose SELECT 1.
     */
    open fun explain(analyze: Boolean, options: String?, internalStatement: String, transaction: Transaction): String =
        listOfNotNull("EXPLAIN", "ANALYZE".takeIf { analyze }, options, internalStatement).joinToString(" ")
}
