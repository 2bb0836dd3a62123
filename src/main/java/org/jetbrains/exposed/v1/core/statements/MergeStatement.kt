/*
 * Describes one WHEN clause of a MERGE: the match condition, the action, the column-value pairs
 * used by UPDATE and INSERT, and an optional extra AND condition.
 */
package org.jetbrains.exposed.v1.core.statements

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Op

class MergeStatement {
    enum class ClauseCondition { MATCHED, NOT_MATCHED }

    enum class ClauseAction { INSERT, UPDATE, DELETE }

    class Clause(
        val type: ClauseCondition,
        val action: ClauseAction,
        val arguments: List<Pair<Column<*>, Any?>> = emptyList(),
        val and: Op<Boolean>? = null
    )
}
