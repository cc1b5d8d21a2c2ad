// Stand-in for the Firebase Realtime Database, which is not served here: one JSON tree in this
// process, objects mapped to it by Gson; listeners are called on the main thread, as Firebase does.
// Only the members the app calls.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

class FirebaseDatabase internal constructor() {
    private val root = JsonObject()
    internal val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    private var lastPushTime = 0L
    private var pushCount = 0

    fun getReference(path: String) = DatabaseReference(this, split(path))

    /** Push keys sort in the order they were made, as Firebase's do. */
    internal fun pushKey(): String {
        val now = System.currentTimeMillis()
        pushCount = if (now == lastPushTime) pushCount + 1 else 0
        lastPushTime = now
        return "-%013d%04d".format(now, pushCount)
    }

    internal fun valueAt(path: List<String>, tree: JsonObject = root): JsonElement? {
        var node: JsonElement? = tree
        for (key in path) node = (node as? JsonObject)?.get(key)
        return node
    }

    /** A listener hears of a write only where it changed the value at the listener's path. */
    internal fun write(path: List<String>, value: JsonElement?) {
        val before = root.deepCopy()
        var node = root
        for (key in path.dropLast(1)) {
            node = node.get(key) as? JsonObject ?: JsonObject().also { node.add(key, it) }
        }
        if (value == null) node.remove(path.last()) else node.add(path.last(), value)
        for ((at, listener) in listeners.toList()) {
            if (valueAt(at) != valueAt(at, before)) deliver(at, listener)
        }
    }

    internal fun deliver(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), valueAt(path)?.deepCopy())
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    companion object {
        internal val gson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(CharSequence::class.java, JsonSerializer<CharSequence> { value, _, _ -> JsonPrimitive(value.toString()) })
            .create()
        // Replaced by the tests, for a fresh start.
        internal var instance = FirebaseDatabase()

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun push() = child(database.pushKey())

    fun setValue(value: Any?): Task<Void> {
        database.write(path, if (value == null) null else FirebaseDatabase.gson.toJsonTree(value))
        return Tasks.forResult(null)
    }

    fun removeValue() = setValue(null)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listeners.add(path to listener)
        database.deliver(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.listeners.removeAll { it.second === listener }
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.deliver(path, listener)
}

class DataSnapshot internal constructor(val key: String?, private val value: JsonElement?) {
    fun exists() = value != null && !value.isJsonNull

    /** Children in the order of their keys, as Firebase gives them. */
    val children: Iterable<DataSnapshot>
        get() = (value as? JsonObject)?.entrySet()?.sortedBy { it.key }?.map { DataSnapshot(it.key, it.value) } ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? = if (exists()) FirebaseDatabase.gson.fromJson(value, valueType) else null
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor()
