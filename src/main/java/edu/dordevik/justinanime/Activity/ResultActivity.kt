package edu.dordevik.justinanime.Activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import edu.dordevik.justinanime.R

/**
 * Opened from a posted notification; shows the title and message that NotificationService put in
 * its intent.
 */
class ResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        findViewById<TextView>(R.id.txt_title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.txt_message).text = intent.getStringExtra("message")
    }
}
