/*
 * Creates a timestamped MP4 destination for a recording and later publishes or discards it. On
 * Android Q and newer it inserts a hidden (pending) video row under Movies/CymeNo and opens a
 * write descriptor for it. On older versions it creates the file in the public Movies/CymeNo
 * directory instead. A caller gets a Target from create, writes through its descriptor, then
 * passes the same Target to finish, which publishes or deletes the output and closes the
 * descriptor.
 */
package ru.cymeno.camera.record

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class MovieStore(
    private val context: Context,
) {
    fun create(): Target? {
        // The stamp has one-second resolution, so two recordings started in the same second get
        // the same name. On the file branch, MODE_TRUNCATE then overwrites the earlier file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = "CymeNo_$stamp.mp4"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createInCollection(name)
        } else {
            createPublicFile(name)
        }
    }

    fun finish(target: Target, success: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = target.uri ?: return
            if (success) {
                val values = ContentValues().apply {
                    // Clearing IS_PENDING makes the finished video visible to other apps and media
                    // queries.
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                context.contentResolver.update(uri, values, null, null)
            } else {
                // For a failed recording, the row is removed together with any partial data
                // written to it.
                context.contentResolver.delete(uri, null, null)
            }
        } else {
            if (!success) {
                target.path?.let { File(it).delete() }
            } else {
                // Scanning registers the finished file with the media database, so it appears in
                // galleries. No completion callback is requested.
                target.path?.let { path ->
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(path),
                        arrayOf("video/mp4"),
                        null,
                    )
                }
            }
        }

        // The descriptor is closed after the output is published or deleted. Close errors are
        // ignored.
        try {
            target.descriptor?.close()
        } catch (_: Exception) {
        }
    }

    private fun createInCollection(name: String): Target? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/CymeNo")
            // IS_PENDING=1 keeps the item hidden while it is being written, until finish clears
            // the flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        val descriptor = try {
            context.contentResolver.openFileDescriptor(uri, "w")
        } catch (_: FileNotFoundException) {
            null
        }
        // If no writable descriptor could be opened, the row is deleted so that no empty pending
        // entry remains.
        if (descriptor == null) {
            context.contentResolver.delete(uri, null, null)
            return null
        }

        return Target(
            displayName = name,
            uri = uri,
            path = null,
            descriptor = descriptor,
        )
    }

    private fun createPublicFile(name: String): Target? {
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val directory = File(movies, "CymeNo")
        // exists() is checked first because mkdirs() returns false when the directory is already
        // there.
        if (!directory.exists() && !directory.mkdirs()) {
            return null
        }

        val file = File(directory, name)
        val descriptor = ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_WRITE or
                ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_TRUNCATE,
        )

        return Target(
            displayName = name,
            uri = null,
            path = file.absolutePath,
            descriptor = descriptor,
        )
    }

    /**
     * createInCollection sets only uri and createPublicFile sets only path. finish chooses its
     * branch by SDK version and reads the matching field.
     */
    data class Target(
        val displayName: String,
        val uri: Uri?,
        val path: String?,
        val descriptor: ParcelFileDescriptor?,
    )
}
