// Written by hand: the Kotlin Android Extensions plugin that generated these view accessors has no
// Maven build. Views of activity_login.xml, looked up on the activity.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.facebook.login.widget.LoginButton

import edu.dordevik.justinanime.R

val Activity.txtRegis: TextView get() = findViewById(R.id.txtRegis)
val Activity.btnLogin: Button get() = findViewById(R.id.btnLogin)
val Activity.edtUsername: EditText get() = findViewById(R.id.edtUsername)
val Activity.edtPassword: EditText get() = findViewById(R.id.edtPassword)
val Activity.btnFacebook: LoginButton get() = findViewById(R.id.btnFacebook)
val Activity.btnGoogle: Button get() = findViewById(R.id.btnGoogle)
