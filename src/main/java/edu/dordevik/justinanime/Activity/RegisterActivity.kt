/*
 * Builds the sign-up screen: it turns part of the login prompt into a bold link to LoginActivity,
 * fills the date-of-birth field from a date picker, and registers the user. Registration runs as
 * two chained asynchronous steps. FirebaseAuth first creates the account from the email and
 * password, and only inside that completion callback is a Users record written under the "Users"
 * node of the Realtime Database. Only a successful write opens LoginActivity and finishes this
 * screen; any failure shows the exception message in a toast and leaves the form as it is.
 */
package edu.dordevik.justinanime.Activity

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import edu.dordevik.justinanime.Model.Users
import edu.dordevik.justinanime.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        var text: String
        var spannableString: SpannableString
        var bold: StyleSpan
        var clickableSpan: ClickableSpan
        var ref: DatabaseReference
        // The register callback captures this reference, and each new profile is stored as one
        // child of the "Users" node.
        ref = FirebaseDatabase.getInstance().getReference("Users")
        // The prompt text comes from the layout, so the fixed span indices below depend on that
        // string.
        text = findViewById<TextView>(R.id.txtLogin).text.toString()
        spannableString = SpannableString(text)
        bold = StyleSpan(Typeface.BOLD)
        // onClick fires only because a LinkMovementMethod is set on the TextView further down.
        clickableSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                // This screen is not finished here, so Back from the login screen returns to the
                // form.
                val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        // This one Calendar is shared by the dialog and the listener. It starts at the current
        // date, then keeps the last pick, so reopening the picker begins on the chosen date.
        var cal = Calendar.getInstance()
        val date = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(
                view: DatePicker?,
                year: Int,
                monthOfYear: Int,
                dayOfMonth: Int
            ) {
                cal.set(Calendar.YEAR, year)
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; the MM
                // pattern then prints month index 4 as "05".
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                val myFormat = "MM/dd/yyyy"
                // A fixed Locale.US keeps the digits and pattern independent of the device locale.
                val sdf = SimpleDateFormat(myFormat, Locale.US)

                findViewById<EditText>(R.id.edtDOB).setText(sdf.format(cal.time))
            }
        }
        findViewById<EditText>(R.id.edtDOB).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val datePickerDialog = DatePickerDialog(
                    this@RegisterActivity, date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
                )

                // a date of birth cannot lie in the future
                val datePicker: DatePicker = datePickerDialog.datePicker
                // maxDate is in epoch milliseconds; using the current time stops the picker at
                // today.
                datePicker.maxDate = System.currentTimeMillis()

                datePickerDialog.show()
            }
        })

        // bold, clickable link on the login word of the text
        spannableString.setSpan(bold, 26, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The range 26 to 33 is end-exclusive, so it covers seven characters. setSpan throws
        // IndexOutOfBoundsException if the layout text is shorter than 33 characters.
        spannableString.setSpan(clickableSpan, 26, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.txtLogin).text = spannableString
        // Without LinkMovementMethod, touches on the TextView never reach the ClickableSpan.
        findViewById<TextView>(R.id.txtLogin).movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.btnRegister).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The fields are read when the button is pressed, not when the screen is created.
                val email = findViewById<EditText>(R.id.edtEmail).text.toString()
                val password = findViewById<EditText>(R.id.edtPassword).text.toString()
                // Firebase throws at once on an empty email or password, so neither is sent.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(this@RegisterActivity, "Please enter your email and password", Toast.LENGTH_SHORT).show()
                    return
                }

                // The profile is written only once the account exists; a failure, such as an
                // email already in use, stays on this screen with its message.
                FirebaseAuth
                    .getInstance()
                    .createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if (!task.isSuccessful) {
                                Toast.makeText(this@RegisterActivity, task.exception?.message, Toast.LENGTH_SHORT).show()
                                return
                            }

                            // push() creates a new unique key on the client. It is not the
                            // FirebaseAuth user id, and it serves as both the record's id field
                            // and its child key.
                            val id = ref.push().key.toString()

                            // The email is read again from the field when sign-up completes; the
                            // value sent to FirebaseAuth is not reused.
                            val mail = findViewById<EditText>(R.id.edtEmail).text.toString()
                            val user = findViewById<EditText>(R.id.edtUsername).text.toString()
                            val dob = findViewById<EditText>(R.id.edtDOB).text.toString()

                            // Every new profile starts with the same fixed default image string.
                            val newAcc =
                                Users(
                                    id,
                                    mail,
                                    user,
                                    dob,
                                    "https://images4.alphacoders.com/476/thumb-350-47698.png"
                                )

                            // setValue replaces whatever is stored at this child with the
                            // serialized Users object.
                            ref.child(id).setValue(newAcc)

                                .addOnCompleteListener(object : OnCompleteListener<Void> {
                                    // onComplete runs after both a successful and a failed write; a
                                    // failed one stays here with its message.
                                    override fun onComplete(p0: Task<Void>) {
                                        if (!p0.isSuccessful) {
                                            Toast.makeText(this@RegisterActivity, p0.exception?.message, Toast.LENGTH_SHORT).show()
                                            return
                                        }
                                        Toast.makeText(this@RegisterActivity, "Success", Toast.LENGTH_SHORT)
                                            .show()

                                        val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                                        startActivity(intent)

                                        // finish removes the registration screen, so Back from the
                                        // login screen does not return to the filled form.
                                        finish()
                                    }
                                })
                        }
                    })
            }
        })
    }
}
