package org.jetbrains.exposed.v1.core.transactions

import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.vendors.DatabaseDialect

private val current = ThreadLocal<Transaction?>()

fun currentTransaction(): Transaction = current.get() ?: error("No transaction in context.")

/**
 * Runs [statement] in a new transaction for [dialect], current on this thread until it returns.
 */
fun <T> transaction(dialect: DatabaseDialect, statement: Transaction.() -> T): T {
    val outer = current.get()
    val transaction = Transaction(dialect)
    current.set(transaction)
    try {
        return transaction.statement()
    } finally {
        current.set(outer)
    }
}
