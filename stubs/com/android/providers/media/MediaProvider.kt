// Stand-in for the device's media provider (MediaStore, authority "media"). Robolectric's own
// FakeMediaProvider, which "media" resolves to by default, gives no thumbnails and is final, so the
// tests and the example register this one in its place with
// Robolectric.setupContentProvider(MediaProvider::class.java, "media"). It holds images and videos
// of the external volume as rows of an SQLite database, each row backed by a file, all in its own
// folder, and answers insert, update, delete, query (with the Bundle's offset and limit),
// openFile and a video's thumbnail, which is a plain image of the video's aspect ratio.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.max
import kotlin.math.roundToInt

class MediaProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /** Runs [action] on the database, opened for this call only so that none is left open. */
    private fun <T> db(action: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openOrCreateDatabase(File(context!!.filesDir, "media/media.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            for (table in listOf("images", "video")) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                        "mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, datetaken INTEGER, " +
                        "date_added INTEGER DEFAULT (strftime('%s', 'now')), duration INTEGER, width INTEGER, height INTEGER)"
                )
            }
            action(db)
        }

    /** The table, the where clause and its arguments for content://media/<volume>/<images|video>/media[/<id>]. */
    private fun target(uri: Uri, selection: String?, args: Array<String>?): Triple<String, String?, Array<String>> {
        val path = uri.pathSegments
        // Only images and video of the external volume are known here. The real provider also
        // serves audio, files and downloads, and the internal volume.
        require(path.size in 3..4 && path[0] in listOf("external", "external_primary") && path[2] == "media" &&
            path[1] in listOf("images", "video")) { "Unknown URI $uri" }
        val id = path.getOrNull(3)
        val where = listOfNotNull(id?.let { "_id = ?" }, selection?.let { "($it)" }).joinToString(" AND ")
        return Triple(path[1], where.ifEmpty { null }, (listOfNotNull(id) + args.orEmpty()).toTypedArray())
    }

    private fun file(uri: Uri): File {
        val (table, where, args) = target(uri, null, null)
        if (where == null || db { DatabaseUtils.queryNumEntries(it, table, where, args) } == 0L) throw FileNotFoundException("$uri")
        return path(table, args[0]).apply { parentFile!!.mkdirs() }
    }

    private fun path(table: String, id: Any) = File(context!!.filesDir, "media/$table/$id")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, where) = target(uri, null, null)
        require(where == null) { "Insert into an item $uri" }
        return ContentUris.withAppendedId(uri, db { it.insertOrThrow(table, null, values ?: ContentValues()) })
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db { it.update(table, values, where, args) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db { db ->
            db.query(table, arrayOf("_id"), where, args, null, null, null).use {
                while (it.moveToNext()) path(table, it.getLong(0)).delete()
            }
            db.delete(table, where, args)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        select(uri, projection, selection, selectionArgs, sortOrder, -1, 0)

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        return select(
            uri, projection,
            args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
            args.getInt(ContentResolver.QUERY_ARG_LIMIT, -1),
            args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0),
        )
    }

    private fun select(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?, limit: Int, offset: Int): Cursor {
        val (table, where, args) = target(uri, selection, selectionArgs)
        val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM $table" +
            (where?.let { " WHERE $it" } ?: "") + (sortOrder?.let { " ORDER BY $it" } ?: "") + " LIMIT ? OFFSET ?"
        // The rows are copied out, as the database closes with this call.
        return db { db ->
            db.rawQuery(sql, args + arrayOf("$limit", "$offset")).use { rows ->
                MatrixCursor(rows.columnNames).apply {
                    while (rows.moveToNext()) {
                        addRow(Array(rows.columnCount) { if (rows.getType(it) == Cursor.FIELD_TYPE_INTEGER) rows.getLong(it) else rows.getString(it) })
                    }
                }
            }
        }
    }

    /**
     * This stub gives null for every URI. The real provider gives the MIME type of a collection or
     * of an item.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /** With ContentResolver.EXTRA_SIZE, as ContentResolver.loadThumbnail asks: a JPEG that fits that size. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val size = opts?.getParcelable(ContentResolver.EXTRA_SIZE, Point::class.java)
            ?: return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val (width, height) = query(uri, arrayOf("width", "height"), null, null, null).use {
            if (!it.moveToFirst() || it.getInt(0) <= 0 || it.getInt(1) <= 0) throw FileNotFoundException("No thumbnail for $uri")
            it.getInt(0) to it.getInt(1)
        }
        // This stub's thumbnail is a plain gray image fitted to the stored width and height. The
        // real provider draws its thumbnail from the item's own content.
        val scale = minOf(size.x.toDouble() / width, size.y.toDouble() / height)
        val bitmap = Bitmap.createBitmap(max(1, (width * scale).roundToInt()), max(1, (height * scale).roundToInt()), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        val thumb = File.createTempFile("thumb", ".jpg", context!!.cacheDir)
        try {
            thumb.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length())
        } finally {
            thumb.delete()
        }
    }
}
