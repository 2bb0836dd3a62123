/*
 * Adds the dialect name to the message, as in "DELETE does not support IGNORE, dialect:
 * Redshift.". throwUnsupportedException returns Nothing, so code after it never runs.
 */
package org.jetbrains.exposed.v1.exceptions

import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.vendors.DatabaseDialect

class UnsupportedByDialectException(baseMessage: String, val dialect: DatabaseDialect) :
    UnsupportedOperationException("$baseMessage, dialect: ${dialect.name}.")

fun Transaction.throwUnsupportedException(message: String): Nothing =
    throw UnsupportedByDialectException(message, dialect)
