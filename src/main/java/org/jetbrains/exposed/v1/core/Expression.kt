/*
 * Expressions write themselves into a QueryBuilder. EqOp renders both sides around " = ". eq with
 * a plain value wraps it in a QueryParameter tied to the column, so a prepared builder records the
 * value and writes ?, and any other builder writes a literal. GroupConcat hands its SQL to the
 * current dialect's function provider, which needs an active transaction.
 */
package org.jetbrains.exposed.v1.core

import org.jetbrains.exposed.v1.core.vendors.currentDialect

abstract class Expression<T> {
    abstract fun toQueryBuilder(queryBuilder: QueryBuilder)
}

abstract class Op<T> : Expression<T>()

class EqOp(val expr1: Expression<*>, val expr2: Expression<*>) : Op<Boolean>() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.append(expr1, " = ", expr2)
    }
}

infix fun <T> Expression<T>.eq(other: Expression<T>): Op<Boolean> = EqOp(this, other)

infix fun <T> Column<T>.eq(value: T): Op<Boolean> = EqOp(this, QueryParameter(value, this))

class QueryParameter<T>(val value: T, val column: Column<T>) : Expression<T>() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.registerArgument(column, value)
    }
}

enum class SortOrder { ASC, DESC }

class GroupConcat<T : String?>(
    val expr: Expression<*>,
    val separator: String?,
    val distinct: Boolean,
    val orderBy: List<Pair<Expression<*>, SortOrder>> = emptyList()
) : Expression<T>() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        currentDialect.functionProvider.groupConcat(this, queryBuilder)
    }
}
