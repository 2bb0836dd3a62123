/*
 * Renders Exposed functions and statements as Amazon Redshift SQL by overriding the generic
 * FunctionProvider wherever Redshift syntax differs or a feature is missing. Each override either
 * writes Redshift-specific text into the caller's QueryBuilder, or checks its arguments, rejects
 * unsupported options through throwUnsupportedException and then delegates to the base
 * implementation with those options cleared. All date-part functions go through one private
 * EXTRACT helper, and both MERGE entry points run the same clause validation before delegating.
 * Upsert is emulated as a MERGE against a one-row SELECT of cast parameters.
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
import org.jetbrains.exposed.v1.core.rawSqlType
import org.jetbrains.exposed.v1.core.statements.MergeStatement
import org.jetbrains.exposed.v1.core.transactions.currentTransaction
import org.jetbrains.exposed.v1.exceptions.throwUnsupportedException

/**
 * Function provider for Amazon Redshift.
 */
object RedshiftFunctionProvider : FunctionProvider() {
    override fun nextVal(seq: Sequence, builder: QueryBuilder) {
        // Nothing is appended to the builder here; the call only rejects the sequence through the
        // transaction.
        currentTransaction().throwUnsupportedException("Amazon Redshift does not support sequences")
    }

    /**
     * The seed is ignored, so seeded and unseeded calls render the same text.
     */
    override fun random(seed: Int?): String = "RANDOM()"

    override fun concat(
        separator: String,
        queryBuilder: QueryBuilder,
        vararg expr: Expression<*>
    ) {
        queryBuilder {
            // Joins every expression with the separator as a string literal between neighbours, so
            // expressions a, b, c with separator "-" give a || '-' || b || '-' || c; a single
            // expression is appended alone.
            expr.forEachIndexed { index, expression ->
                if (index > 0) {
                    append(" || ")
                    appendStringLiteral(separator)
                    append(" || ")
                }

                append(expression)
            }
        }
    }

    override fun <T : String?> groupConcat(expr: GroupConcat<T>, queryBuilder: QueryBuilder) {
        queryBuilder {
            // Renders e.g. LISTAGG(DISTINCT x, ', ') WITHIN GROUP (ORDER BY ...). The separator
            // argument is left out when it is null, and the ordering goes after the closing
            // parenthesis, not inside it.
            append("LISTAGG(")
            if (expr.distinct) {
                append("DISTINCT ")
            }
            append(expr.expr)
            expr.separator?.let {
                append(", ")
                appendStringLiteral(it)
            }
            append(")")

            if (expr.orderBy.isNotEmpty()) {
                expr.orderBy.appendTo(
                    prefix = " WITHIN GROUP (ORDER BY ",
                    postfix = ")",
                    transform = { (expression, order) ->
                        currentDialect.dataTypeProvider.precessOrderByClause(this, expression, order)
                    }
                )
            }
        }
    }

    override fun <T : String?> locate(queryBuilder: QueryBuilder, expr: Expression<T>, substring: String) {
        queryBuilder {
            append("POSITION(")
            // The substring is inlined as a string literal rather than registered as a parameter,
            // giving POSITION('abc' IN expr).
            appendStringLiteral(substring)
            append(" IN ", expr, ")")
        }
    }

    override fun <T : String?> regexp(
        expr1: Expression<T>,
        pattern: Expression<String>,
        caseSensitive: Boolean,
        queryBuilder: QueryBuilder
    ) {
        // The ~ operator written below matches case-sensitively, so a case-insensitive request is
        // rejected first.
        if (!caseSensitive) {
            currentTransaction().throwUnsupportedException(
                "Amazon Redshift POSIX regular expressions support only case-sensitive matching"
            )
        }
        queryBuilder { append(expr1, " ~ ", pattern) }
    }

    override fun <T> date(expr: Expression<T>, queryBuilder: QueryBuilder) {
        queryBuilder { append("CAST(", expr, " AS DATE)") }
    }

    override fun <T> time(expr: Expression<T>, queryBuilder: QueryBuilder) {
        queryBuilder { append("CAST(", expr, " AS TIME)") }
    }

    override fun <T> year(expr: Expression<T>, queryBuilder: QueryBuilder) {
        extract("YEAR", expr, queryBuilder)
    }

    override fun <T> month(expr: Expression<T>, queryBuilder: QueryBuilder) {
        extract("MONTH", expr, queryBuilder)
    }

    override fun <T> day(expr: Expression<T>, queryBuilder: QueryBuilder) {
        extract("DAY", expr, queryBuilder)
    }

    override fun <T> hour(expr: Expression<T>, queryBuilder: QueryBuilder) {
        extract("HOUR", expr, queryBuilder)
    }

    override fun <T> minute(expr: Expression<T>, queryBuilder: QueryBuilder) {
        extract("MINUTE", expr, queryBuilder)
    }

    override fun <T> second(expr: Expression<T>, queryBuilder: QueryBuilder) {
        extract("SECOND", expr, queryBuilder)
    }

    private fun <T> extract(part: String, expr: Expression<T>, queryBuilder: QueryBuilder) {
        // The part name is interpolated straight into the SQL text; within this object it only
        // receives the fixed literals YEAR through SECOND, e.g. year(x) gives EXTRACT(YEAR FROM
        // x).
        queryBuilder { append("EXTRACT($part FROM ", expr, ")") }
    }

    override fun update(
        target: Table,
        columnsAndValues: List<Pair<Column<*>, Any?>>,
        limit: Int?,
        where: Op<Boolean>?,
        transaction: Transaction
    ): String {
        if (limit != null) {
            transaction.throwUnsupportedException("Amazon Redshift does not support LIMIT in an UPDATE clause")
        }

        // A null limit is passed so that the base implementation renders no LIMIT clause.
        return super.update(target, columnsAndValues, null, where, transaction)
    }

    override fun delete(
        ignore: Boolean,
        table: Table,
        where: String?,
        limit: Int?,
        transaction: Transaction
    ): String {
        if (limit != null) {
            transaction.throwUnsupportedException("Amazon Redshift does not support LIMIT in a DELETE clause")
        }

        // As in update, the limit is cleared before delegating, while ignore and the where text
        // pass through unchanged.
        return super.delete(ignore, table, where, null, transaction)
    }

    override fun upsert(
        table: Table,
        data: List<Pair<Column<*>, Any?>>,
        expression: String,
        onUpdate: List<Pair<Column<*>, Any?>>,
        keyColumns: List<Column<*>>,
        where: Op<Boolean>?,
        transaction: Transaction
    ): String {
        // A WHERE condition is rejected, and so is an empty key list, because the ON clause below
        // is built only from the key columns.
        if (where != null) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE does not support a single WHERE clause")
        }
        if (keyColumns.isEmpty()) {
            transaction.throwUnsupportedException("UPSERT requires a unique key or constraint as a conflict target")
        }
        val dataColumns = data.unzip().first
        // The auto-increment column is left out of both the INSERT column list and the UPDATE SET
        // pairs, but it stays in the SELECT source if data contains it.
        val insertColumns = table.autoIncColumn?.let { dataColumns - it } ?: dataColumns
        val updateData = table.autoIncColumn
            ?.let { autoIncColumn -> onUpdate.filter { it.first != autoIncColumn } }
            ?: onUpdate
        // Every key column must carry a value, because the ON clause compares each one with its S
        // alias.
        if (!dataColumns.containsAll(keyColumns)) {
            transaction.throwUnsupportedException("Amazon Redshift UPSERT requires values for all key columns")
        }

        // The values to upsert are selected as a single-row source "S" that the target is merged with
        return QueryBuilder(true).apply {
            +"MERGE INTO "
            table.describe(transaction, this)
            +" USING (SELECT "
            // Each value is bound as a parameter, cast to the column's SQL type and aliased with
            // the column's identifier, so the clauses below can reference it as S.column.
            data.appendTo(this) { (column, value) ->
                append("CAST(")
                registerArgument(column, value)
                append(" AS ", column.columnType.rawSqlType().sqlType(), ") AS ", transaction.identity(column))
            }
            +" FROM pg_catalog.pg_class LIMIT 1) AS S ON ("
            // Key columns are ANDed together, e.g. keys id and code give ON (T.id=S.id AND
            // T.code=S.code).
            keyColumns.appendTo(this, separator = " AND ") {
                append(transaction.fullIdentity(it), "=S.", transaction.identity(it))
            }
            +")"
            // With no update pairs the WHEN MATCHED clause is omitted entirely, so rows that
            // already match are left as they are.
            if (updateData.isNotEmpty()) {
                +" WHEN MATCHED THEN UPDATE SET "
                updateData.appendTo(this) { (column, value) ->
                    append(transaction.identity(column), "=")
                    registerArgument(column, value)
                }
            }
            +" WHEN NOT MATCHED THEN INSERT "
            // The column list and the VALUES list are built from the same insertColumns in the
            // same order, which keeps each S.column aligned with its target column.
            insertColumns.appendTo(this, prefix = "(", postfix = ")") { append(transaction.identity(it)) }
            insertColumns.appendTo(this, prefix = " VALUES (", postfix = ")") {
                append("S.", transaction.identity(it))
            }
        }.toString()
    }

    override fun merge(
        dest: Table,
        source: Table,
        transaction: Transaction,
        clauses: List<MergeStatement.Clause>,
        on: Op<Boolean>?
    ): String {
        // Clauses are checked before any SQL is built, then rendering is left to the base class.
        validateMergeClauses(transaction, clauses)
        return super.merge(dest, source, transaction, clauses, on)
    }

    override fun mergeSelect(
        dest: Table,
        source: QueryAlias,
        transaction: Transaction,
        clauses: List<MergeStatement.Clause>,
        on: Op<Boolean>,
        prepared: Boolean
    ): String {
        // Uses the same validation as merge, so both MERGE forms accept the same clause shapes.
        validateMergeClauses(transaction, clauses)
        return super.mergeSelect(dest, source, transaction, clauses, on, prepared)
    }

    private fun validateMergeClauses(transaction: Transaction, clauses: List<MergeStatement.Clause>) {
        // Allows at most one MATCHED and one NOT_MATCHED clause, and no clause with an extra AND
        // condition; for example, the clause types [MATCHED, MATCHED] give a count of 2 and are
        // rejected.
        if (clauses.count { it.type == MergeStatement.ClauseCondition.MATCHED } > 1) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE supports only one WHEN MATCHED clause")
        }
        if (clauses.count { it.type == MergeStatement.ClauseCondition.NOT_MATCHED } > 1) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE supports only one WHEN NOT MATCHED clause")
        }
        if (clauses.any { it.and != null }) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE does not support additional WHEN conditions")
        }
    }

    override fun explain(analyze: Boolean, options: String?, internalStatement: String, transaction: Transaction): String {
        if (analyze) {
            transaction.throwUnsupportedException("Amazon Redshift does not support ANALYZE in EXPLAIN queries")
        }
        // Options must be null or VERBOSE in any letter case; for example, "verbose" passes, while
        // "VERBOSE, COSTS" is rejected.
        if (options != null && !options.equals("VERBOSE", ignoreCase = true)) {
            transaction.throwUnsupportedException("Amazon Redshift supports only the VERBOSE option in EXPLAIN queries")
        }

        // analyze is passed as false explicitly, so the base implementation never renders ANALYZE
        // for this dialect.
        return super.explain(false, options, internalStatement, transaction)
    }
}
