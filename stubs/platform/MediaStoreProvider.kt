// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
// Rows live in SQLite; bytes live in files under the public folders Environment reports, where a
// device keeps them. The app does not register it; the tests and the start harness do, with
// Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").
package com.dalmetro.vediodownload.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, "media.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT," +
                    " title TEXT, relative_path TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0," +
                    " is_download INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, volume_name TEXT," +
                    " _size INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, datetaken INTEGER," +
                    " width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER)"
            )

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    // content://media/<volume>/<images|video|audio>/media[/<id>] or /<downloads|file>[/<id>]
    private fun kind(uri: Uri) = uri.pathSegments[1]
    private fun id(uri: Uri) = uri.pathSegments.drop(2).firstOrNull { it != "media" }?.toLong()

    /** The rows a URI names: its collection's media, the item's _id, then the caller's selection. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val id = id(uri)
        val parts = listOfNotNull(
            COLLECTION_WHERE[kind(uri)],
            id?.let { "_id = ?" },
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
        )
        return parts.joinToString(" AND ").ifEmpty { null } to (listOfNotNull(id?.toString()) + args.orEmpty()).toTypedArray()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val kind = kind(uri)
        val v = ContentValues(values ?: ContentValues())
        val now = System.currentTimeMillis() / 1000
        val mime = v.getAsString("mime_type").orEmpty()
        v.put("media_type", MEDIA_TYPES[kind] ?: MEDIA_TYPES.entries.firstOrNull { mime.startsWith(it.key.removeSuffix("s")) }?.value ?: 0)
        if (kind == "downloads") v.put("is_download", 1)
        // Any relative_path is accepted here. On a device, the images and video collections throw
        // for a primary folder they do not allow, such as Movies for images.
        val dir = (v.getAsString("relative_path") ?: DEFAULT_DIRS.getValue(kind)).trimEnd('/') + "/"
        // A name already taken gets " (1)", " (2)"… before its extension, as on a device.
        val name = v.getAsString("_display_name") ?: now.toString()
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var file = fileFor(dir, name)
        var n = 0
        while (file.exists()) file = fileFor(dir, name.substring(0, dot) + " (${++n})" + name.substring(dot))
        file.parentFile!!.mkdirs()
        file.createNewFile()
        v.put("relative_path", dir)
        v.put("_display_name", file.name)
        v.put("title", file.nameWithoutExtension)
        v.put("_data", file.path)
        v.put("volume_name", uri.pathSegments[0])
        if (!v.containsKey("date_added")) v.put("date_added", now)
        if (!v.containsKey("date_modified")) v.put("date_modified", now)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, v))
    }

    private fun fileFor(dir: String, name: String) =
        File(Environment.getExternalStoragePublicDirectory(dir.substringBefore('/')), dir.substringAfter('/') + name)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Writes go straight to the files, so _size is brought up to date before any read.
        db.query("files", arrayOf("_id", "_data"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                db.update("files", ContentValues().apply { put("_size", File(c.getString(1)).length()) }, "_id = ?", arrayOf(c.getString(0)))
            }
        }
        val (w, a) = where(uri, selection, selectionArgs)
        return db.query("files", projection, w, a, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        // Only the row changes. On a device, updating relative_path or _display_name also moves or
        // renames the file, but here _data keeps the old path.
        return db.update("files", values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        db.query("files", arrayOf("_data"), w, a, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        return db.delete("files", w, a)
    }

    private fun column(uri: Uri, column: String): String? {
        if (id(uri) == null) return null
        val (w, a) = where(uri, null, null)
        return db.query("files", arrayOf(column), w, a, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * A collection URI gives null here, unlike the device provider, which answers a collection URI
     * with a directory MIME type such as vnd.android.cursor.dir/image.
     */
    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, "_data") ?: throw FileNotFoundException("No media row for $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    private companion object {
        // MediaStore.Files.FileColumns.MEDIA_TYPE_* values.
        val MEDIA_TYPES = mapOf("images" to 1, "audio" to 2, "video" to 3)
        val COLLECTION_WHERE = MEDIA_TYPES.mapValues { "media_type = ${it.value}" } + ("downloads" to "is_download = 1")
        val DEFAULT_DIRS = mapOf(
            "images" to Environment.DIRECTORY_PICTURES, "video" to Environment.DIRECTORY_MOVIES,
            "audio" to Environment.DIRECTORY_MUSIC, "downloads" to Environment.DIRECTORY_DOWNLOADS,
            "file" to Environment.DIRECTORY_DOWNLOADS,
        )
    }
}
