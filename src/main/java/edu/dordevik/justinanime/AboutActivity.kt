package edu.dordevik.justinanime

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * A plain screen about the app, opened from the settings tab.
 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
