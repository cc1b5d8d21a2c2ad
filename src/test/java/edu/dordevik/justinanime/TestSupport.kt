package edu.dordevik.justinanime

import android.os.Looper

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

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
