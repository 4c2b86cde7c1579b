/*
 * Keeps manga and their chapters in a SQLite database and turns the rows back into SManga and
 * SChapter objects. upsertManga merges a source's SManga into the row keyed by (source, url),
 * keeping stored values wherever the incoming ones are missing. setChapters reconciles a manga's
 * whole chapter list inside one transaction. Both writers are @Synchronized and re-read their
 * result through the same lookups callers use, which build rows through the private cursor readers
 * at the end.
 */
package app.ixbevex.android.bridge

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga

/** The bridge's whole database: manga and chapter. Its rows map consistently onto SManga/SChapter. */
class MangaStore(context: Context) : SQLiteOpenHelper(context, "manga.db", null, 1) {

    /**
     * The UNIQUE(source, url) and UNIQUE(manga, url) constraints match the keys that upsertManga
     * and setChapters look rows up by, so each lookup finds at most one row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE manga (id INTEGER PRIMARY KEY AUTOINCREMENT, source INTEGER NOT NULL, url TEXT NOT NULL, title TEXT NOT NULL,
               thumbnail TEXT, author TEXT, artist TEXT, description TEXT, genre TEXT, status INTEGER NOT NULL DEFAULT 0,
               initialized INTEGER NOT NULL DEFAULT 0, UNIQUE(source, url))""",
        )
        db.execSQL(
            """CREATE TABLE chapter (id INTEGER PRIMARY KEY AUTOINCREMENT, manga INTEGER NOT NULL, url TEXT NOT NULL, name TEXT NOT NULL,
               date_upload INTEGER NOT NULL DEFAULT 0, number REAL NOT NULL DEFAULT -1, scanlator TEXT, source_order INTEGER NOT NULL,
               UNIQUE(manga, url))""",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Mirrors one manga table row: status keeps the SManga status code as an Int, and initialized
     * is stored as 0 or 1.
     */
    data class MangaRow(
        val id: Long,
        val source: Long,
        val url: String,
        val title: String,
        val thumbnailUrl: String?,
        val author: String?,
        val artist: String?,
        val description: String?,
        val genre: String?,
        val status: Int,
        val initialized: Boolean,
    ) {
        fun toSManga(): SManga = SManga.create().also {
            it.url = url
            it.title = title
            it.thumbnail_url = thumbnailUrl
            it.author = author
            it.artist = artist
            it.description = description
            it.genre = genre
            it.status = status
            it.initialized = initialized
        }
    }

    data class ChapterRow(
        val id: Long,
        val manga: Long,
        val url: String,
        val name: String,
        val dateUpload: Long,
        val number: Float,
        val scanlator: String?,
        val sourceOrder: Int,
    ) {
        /**
         * Copies only the fields SChapter carries, so id, manga and sourceOrder stay on the row.
         */
        fun toSChapter(): SChapter = SChapter.create().also {
            it.url = url
            it.name = name
            it.date_upload = dateUpload
            it.chapter_number = number
            it.scanlator = scanlator
        }
    }

    /** Merges by (source, url); title and initialized are never overwritten by empty values. */
    @Synchronized
    fun upsertManga(source: Long, m: SManga): MangaRow {
        val db = writableDatabase
        // The stored row is read before writing so that each missing incoming field can fall back
        // to its stored value.
        val existing = findManga(source, m.url)
        val values = ContentValues().apply {
            put("source", source)
            put("url", m.url)
            // SManga.title may be uninitialized: a failing or blank title falls back to the stored one.
            val mangaTitle = runCatching { m.title }.getOrNull()?.takeIf { it.isNotBlank() }
            put("title", mangaTitle ?: existing?.title ?: "")
            // A null incoming value keeps the stored one, so a field can be filled in but never
            // cleared; for example, a stored author "A" with an incoming null stays "A".
            fun putOpt(key: String, value: String?, orExisting: String?) = put(key, value ?: orExisting)
            putOpt("thumbnail", m.thumbnail_url, existing?.thumbnailUrl)
            putOpt("author", m.author, existing?.author)
            putOpt("artist", m.artist, existing?.artist)
            putOpt("description", m.description, existing?.description)
            putOpt("genre", m.genre, existing?.genre)
            // An incoming UNKNOWN status keeps the stored status, for example 2 stays 2, while a
            // new row gets UNKNOWN.
            put("status", if (m.status != SManga.UNKNOWN) m.status else existing?.status ?: SManga.UNKNOWN)
            // Once a row has initialized set to 1, it stays 1.
            put("initialized", if (m.initialized || existing?.initialized == true) 1 else 0)
        }
        // Updating by id keeps the existing row's id, so references to it remain valid.
        if (existing == null) db.insertOrThrow("manga", null, values) else db.update("manga", values, "id = ?", arrayOf(existing.id.toString()))
        // The row is read back so the caller gets the id that SQLite assigned on insert. The !!
        // relies on the write above having succeeded.
        return findManga(source, m.url)!!
    }

    fun findManga(source: Long, url: String): MangaRow? = readableDatabase.rawQuery(
        "SELECT * FROM manga WHERE source = ? AND url = ?",
        arrayOf(source.toString(), url),
    ).use { if (it.moveToFirst()) manga(it) else null }

    fun manga(id: Long): MangaRow? = readableDatabase.rawQuery(
        "SELECT * FROM manga WHERE id = ?",
        arrayOf(id.toString()),
    ).use { if (it.moveToFirst()) manga(it) else null }

    /** Merges by url: updates or inserts in the source's order and deletes chapters no longer listed. */
    @Synchronized
    fun setChapters(manga: Long, list: List<SChapter>): List<ChapterRow> {
        val db = writableDatabase
        // Deletes and writes are committed together. An exception before setTransactionSuccessful
        // makes endTransaction roll back the whole batch.
        db.beginTransaction()
        try {
            // If the same url appears twice in the list, the later entry updates the row that the
            // earlier one wrote, so its name and source_order win.
            val wanted = list.map { it.url }.toSet()
            chapters(manga).filter { it.url !in wanted }.forEach { old ->
                db.delete("chapter", "id = ?", arrayOf(old.id.toString()))
            }
            list.forEachIndexed { i, c ->
                val values = ContentValues().apply {
                    put("manga", manga)
                    put("url", c.url)
                    put("name", c.name)
                    put("date_upload", c.date_upload)
                    put("number", c.chapter_number)
                    put("scanlator", c.scanlator)
                    // With three chapters the orders are 3, 2 and 1, so sorting chapters() by
                    // source_order descending returns them in the list's order.
                    put("source_order", list.size - i) // the source's first chapter gets the highest order
                }
                // The code tries an update first and inserts only when no row matched, which keeps
                // the ids of existing chapters stable.
                val updated = db.update("chapter", values, "manga = ? AND url = ?", arrayOf(manga.toString(), c.url))
                if (updated == 0) db.insertOrThrow("chapter", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return chapters(manga)
    }

    /**
     * Rows come back highest source_order first, which is the order of the list last passed to
     * setChapters.
     */
    fun chapters(manga: Long): List<ChapterRow> = readableDatabase.rawQuery(
        "SELECT * FROM chapter WHERE manga = ? ORDER BY source_order DESC",
        arrayOf(manga.toString()),
    ).use { c -> buildList { while (c.moveToNext()) add(chapter(c)) } }

    fun chapter(id: Long): ChapterRow? = readableDatabase.rawQuery(
        "SELECT * FROM chapter WHERE id = ?",
        arrayOf(id.toString()),
    ).use { if (it.moveToFirst()) chapter(it) else null }

    /**
     * Returns null for SQL NULL. getColumnIndexOrThrow throws if the column is missing from the
     * query.
     */
    private fun Cursor.s(k: String): String? = getColumnIndexOrThrow(k).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.l(k: String): Long = getLong(getColumnIndexOrThrow(k))

    /**
     * Reads the cursor's current row. The !! on url and title relies on the NOT NULL schema
     * columns.
     */
    private fun manga(c: Cursor) = MangaRow(
        id = c.l("id"),
        source = c.l("source"),
        url = c.s("url")!!,
        title = c.s("title")!!,
        thumbnailUrl = c.s("thumbnail"),
        author = c.s("author"),
        artist = c.s("artist"),
        description = c.s("description"),
        genre = c.s("genre"),
        status = c.l("status").toInt(),
        initialized = c.l("initialized") == 1L,
    )

    private fun chapter(c: Cursor) = ChapterRow(
        id = c.l("id"),
        manga = c.l("manga"),
        url = c.s("url")!!,
        name = c.s("name")!!,
        dateUpload = c.l("date_upload"),
        number = c.getFloat(c.getColumnIndexOrThrow("number")),
        scanlator = c.s("scanlator"),
        sourceOrder = c.l("source_order").toInt(),
    )
}
