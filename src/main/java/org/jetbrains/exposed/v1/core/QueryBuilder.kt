/*
 * All SQL text accumulates in one StringBuilder, and toString returns what has been written so
 * far. Values go through registerArgument. In prepared mode it appends a placeholder and records
 * the column-value pair in args, in placeholder order. Otherwise it inlines the value as a
 * literal.
 */
package org.jetbrains.exposed.v1.core

/**
 * Collects SQL text; when [prepared], arguments are written as `?` and kept in [args].
 */
class QueryBuilder(val prepared: Boolean) {
    private val internalBuilder = StringBuilder()
    val args = mutableListOf<Pair<Column<*>, Any?>>()

    /**
     * Runs body with this builder as its receiver, so builder { +"..." } appends to the builder.
     */
    operator fun invoke(body: QueryBuilder.() -> Unit) = body()

    operator fun String.unaryPlus(): QueryBuilder = append(this)

    fun append(value: String): QueryBuilder = apply { internalBuilder.append(value) }

    fun appendStringLiteral(value: String) {
        append("'${value.replace("'", "''")}'")
    }

    /**
     * Without prepared mode, "it's" becomes 'it''s', 1 becomes 1 and null becomes NULL.
     */
    fun registerArgument(column: Column<*>, argument: Any?) {
        when {
            prepared -> {
                args.add(column to argument)
                append("?")
            }
            argument is String -> appendStringLiteral(argument)
            else -> append(argument?.toString() ?: "NULL")
        }
    }

    /**
     * Prefix and postfix are written even for an empty iterable, and the separator goes only
     * between elements, so [a, b] gives prefix, a, separator, b, postfix.
     */
    fun <T> Iterable<T>.appendTo(
        separator: String = ", ",
        prefix: String = "",
        postfix: String = "",
        transform: QueryBuilder.(T) -> Unit
    ) {
        append(prefix)
        forEachIndexed { index, element ->
            if (index > 0) append(separator)
            transform(element)
        }
        append(postfix)
    }

    override fun toString(): String = internalBuilder.toString()
}

/** Appends each of [expr]: an [Expression] renders itself, anything else is written as text. */
fun QueryBuilder.append(vararg expr: Any): QueryBuilder = apply {
    expr.forEach { if (it is Expression<*>) it.toQueryBuilder(this) else append(it.toString()) }
}

/**
 * Runs the member appendTo on builder and returns builder so calls can be chained.
 */
fun <T> Iterable<T>.appendTo(
    builder: QueryBuilder,
    separator: String = ", ",
    prefix: String = "",
    postfix: String = "",
    transform: QueryBuilder.(T) -> Unit
): QueryBuilder = builder.apply { this@appendTo.appendTo(separator, prefix, postfix, transform) }
