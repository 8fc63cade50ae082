// Device stand-in for Robolectric: the phone's media store, replacing its media provider; files go under target/media-store.
package ru.cymeno.camera.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps inserted rows in memory, each with a file named after its display name under its relative
 * path in [Device.mediaFolder] (a name already taken gets " (1)", " (2)" … as on a phone). Rows are
 * addressed by the item URI insert returns: openFile opens the file, update changes the row (such
 * as IS_PENDING), delete removes the row and the file. A query lists the rows of a collection URI,
 * or the row of an item URI, leaving out pending rows, as the media store shows them to apps.
 */
class MediaStoreProvider : ContentProvider() {
    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    private class Row(val collection: Uri, val values: ContentValues)

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(rows) {
        val id = nextId++
        val row = ContentValues(values ?: ContentValues())
        val file = freeFile(row)
        row.put(MediaColumns._ID, id)
        row.put(MediaColumns.DISPLAY_NAME, file.name)
        row.put(MediaColumns.DATA, file.path)
        rows[id] = Row(uri, row)
        ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = synchronized(rows) { rows[ContentUris.parseId(uri)] }
            ?.let { File(it.values.getAsString(MediaColumns.DATA)) }
            ?: throw FileNotFoundException("no media item $uri")
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(rows) {
            val row = rows[ContentUris.parseId(uri)] ?: return 0
            values?.let { row.values.putAll(it) }
            1
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        File(row.values.getAsString(MediaColumns.DATA)).delete()
        1
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        require(selection == null) { "the media store stand-in answers no selection" }
        val columns = projection ?: COLUMNS
        val cursor = MatrixCursor(columns)
        synchronized(rows) {
            val id = uri.lastPathSegment?.toLongOrNull()
            val found = if (id != null) listOfNotNull(rows[id]) else rows.values.filter { it.collection == uri }
            for (row in found) {
                if (row.values.getAsInteger(MediaColumns.IS_PENDING) == 1) continue
                cursor.addRow(columns.map { column -> row.column(column) })
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = synchronized(rows) {
        rows[ContentUris.parseId(uri)]?.values?.getAsString(MediaColumns.MIME_TYPE)
    }

    /** The row's value, the size being the file's length now. */
    private fun Row.column(name: String): Any? =
        if (name == MediaColumns.SIZE) File(values.getAsString(MediaColumns.DATA)).length() else values.get(name)

    private fun freeFile(values: ContentValues): File {
        val folder = File(Device.mediaFolder, values.getAsString(MediaColumns.RELATIVE_PATH).orEmpty())
        val name = values.getAsString(MediaColumns.DISPLAY_NAME) ?: "media"
        val base = name.substringBeforeLast('.')
        val extension = name.substring(base.length)
        var file = File(folder, name)
        var copy = 0
        while (file.exists() || rows.values.any { it.values.getAsString(MediaColumns.DATA) == file.path }) {
            file = File(folder, "$base (${++copy})$extension")
        }
        return file
    }

    private companion object {
        val COLUMNS = arrayOf(
            MediaColumns._ID,
            MediaColumns.DISPLAY_NAME,
            MediaColumns.MIME_TYPE,
            MediaColumns.RELATIVE_PATH,
            MediaColumns.IS_PENDING,
            MediaColumns.DATA,
            MediaColumns.SIZE,
        )
    }
}
