// Stand-in for Firebase Storage, which is not served here: uploads are kept under the app's files
// on this machine, and a download URL is the file's URI, which Glide loads. Only the members the
// app calls.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.io.InputStream

class FirebaseStorage private constructor() {
    fun getReference(path: String) = StorageReference(File(File(appContext!!.filesDir, "firebase-storage"), path))

    companion object {
        /** Set by FirebaseInitProvider when the app starts, as Firebase gets its context. */
        internal var appContext: Context? = null
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val file: File) {
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(Exception("Object does not exist at location"))

    fun putStream(stream: InputStream): Task<Void> {
        return try {
            file.parentFile!!.mkdirs()
            stream.use { input -> file.outputStream().use { input.copyTo(it) } }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    fun putFile(uri: Uri): Task<Void> {
        val stream = FirebaseStorage.appContext!!.contentResolver.openInputStream(uri)
            ?: return Tasks.forException(Exception("Cannot read $uri"))
        return putStream(stream)
    }
}
