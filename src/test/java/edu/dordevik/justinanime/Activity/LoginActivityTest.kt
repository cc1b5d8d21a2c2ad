package edu.dordevik.justinanime.Activity

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.freshStart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = freshStart()

    @Test
    fun launchesWithItsFieldsAndButtons() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.edtUsername))
        assertNotNull(activity.findViewById<EditText>(R.id.edtPassword))
        assertEquals("Login", activity.findViewById<Button>(R.id.btnLogin).text.toString())
        assertEquals("Sign Up", activity.findViewById<TextView>(R.id.txtRegis).text.substring(28, 35))
    }
}
