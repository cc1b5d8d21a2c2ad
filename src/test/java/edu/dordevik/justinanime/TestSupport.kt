package edu.dordevik.justinanime

import android.os.Looper

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import org.robolectric.Shadows.shadowOf

/** The app started as on a device, with a fresh Firebase stand-in: no accounts, an empty database. */
fun freshStart() {
    FirebaseAuth.instance = FirebaseAuth()
    FirebaseDatabase.instance = FirebaseDatabase()
    Host.start()
}

/** Runs the main looper until the condition holds, as answers from the stand-in server come in. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The entries under a database node, read as the app reads them. */
fun <T> entries(path: String, type: Class<T>) = ArrayList<T>().also { list ->
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { snapshot.children.forEach { list.add(it.getValue(type)!!) } }
        override fun onCancelled(error: DatabaseError) {}
    })
    waitFor { true }
}
