/*
 * Checks the SQL the Redshift dialect's function provider produces and the forms it rejects. Every
 * call runs inside transaction(RedshiftDialect), because fp and column rendering both read the
 * current transaction. sql renders into a prepared builder, so bound values show as ?. rejects
 * runs each lambda in its own transaction and requires an UnsupportedByDialectException.
 */
package org.jetbrains.exposed.v1.core.vendors

import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.core.statements.MergeStatement.Clause
import org.jetbrains.exposed.v1.core.statements.MergeStatement.ClauseAction.*
import org.jetbrains.exposed.v1.core.statements.MergeStatement.ClauseCondition.*
import org.jetbrains.exposed.v1.core.transactions.transaction
import org.jetbrains.exposed.v1.exceptions.UnsupportedByDialectException
import kotlin.test.*

object Items : Table("items") {
    // Autoincrement column; the upsert test expects it to be cast as plain INT.
    val id = registerColumn("id", AutoIncColumnType(IntegerColumnType()))
    val name = registerColumn("name", VarCharColumnType(10))
    val note = registerColumn("note", VarCharColumnType(20))
}

object Source : Table("src") {
    val id = registerColumn("id", IntegerColumnType())
    val name = registerColumn("name", VarCharColumnType(10))
}

/**
 * These match what Transaction.fullIdentity produces for the Items columns.
 */
private const val ID = "\"items\".\"id\""
private const val NAME = "\"items\".\"name\""
private const val NOTE = "\"items\".\"note\""

class RedshiftFunctionProviderTest {
    /**
     * A getter, so it is resolved on each use and works only inside tx.
     */
    private val fp get() = currentDialect.functionProvider

    private fun <T> tx(body: Transaction.() -> T): T = transaction(RedshiftDialect, body)

    private fun sql(body: QueryBuilder.() -> Unit): String = tx { QueryBuilder(true).apply(body).toString() }

    /**
     * A lambda that returns normally, or throws any other exception, fails the test.
     */
    private fun rejects(vararg bodies: Transaction.() -> Unit) = bodies.forEach {
        assertFailsWith<UnsupportedByDialectException> { tx(it) }
    }

    @Test
    fun nextValIsRejected() = rejects({ fp.nextVal(Sequence("s"), QueryBuilder(true)) })

    @Test
    fun functions() {
        // The seed does not appear in the expected text.
        assertEquals("RANDOM()", tx { fp.random(1) })
        assertEquals("$NAME || '-' || $NOTE", sql { fp.concat("-", this, Items.name, Items.note) })
        // A single expression yields just that expression, with no separator.
        assertEquals(NAME, sql { fp.concat("-", this, Items.name) })
        assertEquals("POSITION('x' IN $NAME)", sql { fp.locate(this, Items.name, "x") })
        // Case-sensitive matching uses ~; the case-insensitive form is expected to be rejected.
        assertEquals("$NAME ~ $NOTE", sql { fp.regexp(Items.name, Items.note, true, this) })
        rejects({ fp.regexp(Items.name, Items.note, false, QueryBuilder(true)) })
        // Both calls append to the same builder, so their outputs run together.
        assertEquals("CAST($ID AS DATE)CAST($ID AS TIME)", sql { fp.date(Items.id, this); fp.time(Items.id, this) })
        val parts = listOf("YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND").joinToString("") { "EXTRACT($it FROM $ID)" }
        assertEquals(parts, sql {
            fp.year(Items.id, this); fp.month(Items.id, this); fp.day(Items.id, this)
            fp.hour(Items.id, this); fp.minute(Items.id, this); fp.second(Items.id, this)
        })
    }

    @Test
    fun groupConcat() {
        // No separator, no DISTINCT and no ordering give the bare LISTAGG call.
        assertEquals("LISTAGG($NAME)", sql { GroupConcat<String>(Items.name, null, false).toQueryBuilder(this) })
        val order = listOf(Items.name to SortOrder.ASC, Items.note to SortOrder.DESC)
        // The separator is written as a quoted literal, and the ordering follows WITHIN GROUP,
        // joined with commas.
        assertEquals(
            "LISTAGG(DISTINCT $NAME, ', ') WITHIN GROUP (ORDER BY $NAME ASC, $NOTE DESC)",
            sql { GroupConcat<String>(Items.name, ", ", true, order).toQueryBuilder(this) }
        )
    }

    @Test
    fun updateAndDelete() {
        val set = listOf(Items.name to "a")
        assertEquals("UPDATE \"items\" SET \"name\"=? WHERE $ID = ?", tx { fp.update(Items, set, null, Items.id eq 1, this) })
        // The WHERE text is copied unchanged.
        assertEquals("DELETE FROM \"items\" WHERE x = 1", tx { fp.delete(false, Items, "x = 1", null, this) })
        // A limit on UPDATE, a limit on DELETE, and DELETE with IGNORE are all expected to fail.
        rejects(
            { fp.update(Items, set, 1, null, this) },
            { fp.delete(false, Items, null, 1, this) },
            { fp.delete(true, Items, null, null, this) }
        )
    }

    @Test
    fun upsert() {
        val data = listOf(Items.id to 1, Items.name to "a")
        // Data values are bound and cast to each column's SQL type inside a one-row SELECT aliased
        // S, and the key columns are matched against S. id is an autoincrement column, yet it is
        // cast as INT without IDENTITY.
        val head = "MERGE INTO \"items\" USING (SELECT CAST(? AS INT) AS \"id\", CAST(? AS VARCHAR(10)) AS \"name\" " +
            "FROM pg_catalog.pg_class LIMIT 1) AS S ON ($ID=S.\"id\")"
        // The autoincrement id column is left out of the inserted columns.
        val insert = " WHEN NOT MATCHED THEN INSERT (\"name\") VALUES (S.\"name\")"
        val sql = tx { fp.upsert(Items, data, "", data, listOf(Items.id), null, this) }
        // onUpdate lists id too, but only the non-key name column is expected in UPDATE SET.
        assertEquals("$head WHEN MATCHED THEN UPDATE SET \"name\"=?$insert", sql)
        // An empty onUpdate drops the WHEN MATCHED clause.
        assertEquals(head + insert, tx { fp.upsert(Items, data, "", emptyList(), listOf(Items.id), null, this) })
        // Expected failures: a where condition, no key columns, and a key column (note) that has
        // no value in data.
        rejects(
            { fp.upsert(Items, data, "", data, listOf(Items.id), Items.id eq 1, this) },
            { fp.upsert(Items, data, "", data, emptyList(), null, this) },
            { fp.upsert(Items, data, "", data, listOf(Items.note), null, this) }
        )
    }

    @Test
    fun merge() {
        // Source.name is an Expression and renders inline, while "a" is a plain value bound as ?.
        val update = Clause(MATCHED, UPDATE, listOf(Items.name to Source.name))
        val insert = Clause(NOT_MATCHED, INSERT, listOf(Items.name to "a"))
        val on = Items.id eq Source.id
        assertEquals(
            "MERGE INTO \"items\" USING \"src\" ON ($ID = \"src\".\"id\") WHEN MATCHED THEN UPDATE SET \"name\"=\"src\".\"name\"" +
                " WHEN NOT MATCHED THEN INSERT (\"name\") VALUES (?)",
            tx { fp.merge(Items, Source, this, listOf(update, insert), on) }
        )
        // Expected failures: both UPDATE and DELETE on MATCHED, two NOT_MATCHED inserts, and a
        // clause with an AND condition.
        rejects(
            { fp.merge(Items, Source, this, listOf(update, Clause(MATCHED, DELETE)), on) },
            { fp.merge(Items, Source, this, listOf(insert, insert), on) },
            { fp.merge(Items, Source, this, listOf(Clause(MATCHED, DELETE, and = Items.id eq 1)), on) }
        )
    }

    @Test
    fun mergeSelect() {
        val s = QueryAlias("SELECT 1 AS id", "s")
        // The apostrophe shows quote doubling when the builder is not prepared.
        val clauses = listOf(Clause(MATCHED, DELETE), Clause(NOT_MATCHED, INSERT, listOf(Items.name to "it's")))
        fun render(prepared: Boolean) = tx { fp.mergeSelect(Items, s, this, clauses, Items.id eq s[Items.id], prepared) }
        val head = "MERGE INTO \"items\" USING (SELECT 1 AS id) AS s ON ($ID = s.\"id\") WHEN MATCHED THEN DELETE" +
            " WHEN NOT MATCHED THEN INSERT (\"name\") VALUES "
        assertEquals("$head('it''s')", render(false))
        assertEquals("$head(?)", render(true))
    }

    @Test
    fun explain() {
        assertEquals("EXPLAIN verbose SELECT 1", tx { fp.explain(false, "verbose", "SELECT 1", this) })
        // ANALYZE and the COSTS option are expected to be rejected, while the verbose option above
        // is accepted.
        rejects({ fp.explain(true, null, "SELECT 1", this) }, { fp.explain(false, "COSTS", "SELECT 1", this) })
    }
}
