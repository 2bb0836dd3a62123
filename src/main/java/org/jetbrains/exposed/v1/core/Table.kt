/*
 * Column types supply their SQL type text. A Table keeps its registered columns in declaration
 * order. Each Column renders as a quoted, table-qualified identifier taken from the thread's
 * current transaction, so rendering a column outside a transaction fails. QueryAlias yields
 * expressions that qualify a column with the alias instead of the table.
 */
package org.jetbrains.exposed.v1.core

import org.jetbrains.exposed.v1.core.transactions.currentTransaction

interface IColumnType<T> {
    fun sqlType(): String
}

class IntegerColumnType : IColumnType<Int> {
    override fun sqlType(): String = "INT"
}

class VarCharColumnType(val colLength: Int) : IColumnType<String> {
    override fun sqlType(): String = "VARCHAR($colLength)"
}

class AutoIncColumnType<T>(val delegate: IColumnType<T>) : IColumnType<T> {
    override fun sqlType(): String = "${delegate.sqlType()} IDENTITY(1, 1)"
}

/**
 * Strips the autoincrement wrapper, so AutoIncColumnType(IntegerColumnType()) gives the integer
 * type, whose sqlType is INT rather than INT IDENTITY(1, 1).
 */
fun IColumnType<*>.rawSqlType(): IColumnType<*> = if (this is AutoIncColumnType<*>) delegate else this

class Column<T>(val table: Table, val name: String, val columnType: IColumnType<T>) : Expression<T>() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.append(currentTransaction().fullIdentity(this))
    }
}

open class Table(val tableName: String) {
    val columns = mutableListOf<Column<*>>()

    /**
     * Recomputed on each read; it is the first autoincrement column, or null when there is none.
     */
    val autoIncColumn: Column<*>? get() = columns.firstOrNull { it.columnType is AutoIncColumnType<*> }

    fun <T> registerColumn(name: String, type: IColumnType<T>): Column<T> = Column(this, name, type).also { columns.add(it) }

    fun describe(transaction: Transaction, queryBuilder: QueryBuilder) {
        queryBuilder.append(transaction.identity(this))
    }
}

class QueryAlias(val sql: String, val alias: String) {
    /**
     * Renders alias."column" with the bare column name, as in s."id"; the column's table name is
     * not used.
     */
    operator fun <T> get(column: Column<T>): Expression<T> = object : Expression<T>() {
        override fun toQueryBuilder(queryBuilder: QueryBuilder) {
            queryBuilder.append("$alias.${currentTransaction().identity(column)}")
        }
    }
}

class Sequence(val name: String)
