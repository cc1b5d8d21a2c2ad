/*
 * Signs a user in to Firebase Authentication by email and password, by Google or by Facebook, and
 * opens MainContainerActivity once a route succeeds. Each route ends in a Firebase sign-in task
 * whose success handler calls successLogin, which starts the main screen and finishes this
 * activity. Google and Facebook both leave for an external screen and come back through
 * onActivityResult. That method hands every result to the Facebook callback manager and, for the
 * Google request code, turns the account's ID token into a Firebase credential. onStart skips the
 * screen entirely when Firebase already holds a signed-in user.
 */
package edu.dordevik.justinanime.Activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import dmax.dialog.SpotsDialog

import edu.dordevik.justinanime.R

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() , GoogleApiClient.OnConnectionFailedListener {
    // Built in onCreate as a non-cancelable waiting dialog.
    lateinit var alertDialog: AlertDialog
    // Stays null until onCreate creates it, which is why onActivityResult checks for null before
    // forwarding results.
    var callbackManager : CallbackManager? = null
    lateinit var mGoogleApiClient: GoogleApiClient
    // Set in the init block at construction, so it is already non-null when onStart and the
    // sign-in handlers dereference it.
    var firebaseAuth : FirebaseAuth? = null
    companion object{
        /**
         * Tags the Google sign-in intent so onActivityResult can tell its result apart from the
         * Facebook results that arrive in the same method.
         */
        private var GOOGLE_SIGN_IN_REQUEST_CODE : Int = 9999
    }

    init {
        firebaseAuth = FirebaseAuth.getInstance()
    }

    // Called by the auto-managed Google client when it cannot connect; concatenating with an empty
    // string turns a null error message into the text "null" instead of failing.
    override fun onConnectionFailed(p0: ConnectionResult) {
                Toast.makeText(this,""+p0.errorMessage , Toast.LENGTH_SHORT).show()
    }

    // Finishing removes the login screen from the back stack, so Back from the main screen does
    // not return here.
    fun successLogin(){
        startActivity(Intent(this,MainContainerActivity::class.java))
        finish()
    }

    // Runs after onCreate each time the activity becomes visible, so an existing Firebase session
    // jumps straight to the main screen.
    override fun onStart() {
        super.onStart()
        if(firebaseAuth?.currentUser != null){
            successLogin()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The current registration text is copied into a SpannableString; its spans are applied
        // near the end of onCreate.
        val registText = txtRegis.text
        val regisString = registText.toString()
        val SpannableRegis = SpannableString(regisString)
        val boldSpan = StyleSpan(Typeface.BOLD)
        // Tapping the spanned part of the registration text opens RegisterActivity; the
        // LinkMovementMethod set below is what delivers the tap.
        val clickableSpan : ClickableSpan = object : ClickableSpan(){
            override fun onClick(p0: View) {
                val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                startActivity(intent)
            }
        }

        btnLogin.setOnClickListener(View.OnClickListener {
            var username = edtUsername.text.toString()
            var password = edtPassword.text.toString()
            // Firebase throws at once on an empty email or password, so neither is sent.
            if(username.isEmpty() || password.isEmpty()){
                Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }
            FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(username ,password)
                .addOnCompleteListener(object : OnCompleteListener<AuthResult>{
                    // Only success is handled here; a failed task also reaches the failure
                    // listener below, which shows the error message.
                    override fun onComplete(p0: Task<AuthResult>) {
                        if(!p0.isSuccessful){
                            return
                        }
                        successLogin()
                    }
                })
                .addOnFailureListener(object : OnFailureListener{
                    override fun onFailure(p0: Exception) {
                        Toast.makeText(this@LoginActivity, p0.message, Toast.LENGTH_SHORT).show()
                    }


                })
        })

        // Must run before btnGoogle is tapped, because signIn reads the lateinit mGoogleApiClient
        // and would throw if it were unset.
        configureGoogleClient()
        //        login facebook
        callbackManager = CallbackManager.Factory.create()
        // Requests the email permission from Facebook at login.
        btnFacebook.setPermissions("email")
        btnFacebook.setOnClickListener(View.OnClickListener {
            Log.e("salahUnq","mantap")
            // The callback is registered when the button is tapped, and it only hears the outcome
            // because onActivityResult forwards results to callbackManager.
            btnFacebook.registerCallback(callbackManager , object: FacebookCallback<LoginResult>{
                override fun onSuccess(result: LoginResult?) {
                    Log.e("salah","mantap")
                    // Hands the Facebook access token on to be exchanged for a Firebase
                    // credential.
                    handleFacebookAccessToken(result!!.getAccessToken())
                    Log.e("salah2","mantap")
                }

                override fun onCancel() {
                    Log.e("salah3","mantap")
                }

                override fun onError(error: FacebookException?) {
                    Log.e("salah4","mantap")
                }
            })
            Log.e("salahEnd","mantap")
        })
        //Set Dialog
        alertDialog = SpotsDialog.Builder()
            .setContext(this)
            .setMessage("Please wait")
            .setCancelable(false)
            .build()
        btnGoogle.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                signIn()
            }
        })
        // Characters 28 through 35 of the registration text become bold and clickable; setSpan
        // throws if the layout text is shorter than 35 characters.
        SpannableRegis.setSpan(boldSpan , 28 ,35 ,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        SpannableRegis.setSpan(clickableSpan , 28 ,35 ,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        txtRegis.setText(SpannableRegis)
        // Without LinkMovementMethod the TextView ignores taps on the ClickableSpan.
        txtRegis.setMovementMethod(LinkMovementMethod.getInstance())
    }

//    Google sign-in
    private fun signIn() {
        // The account picker's result returns to onActivityResult under
        // GOOGLE_SIGN_IN_REQUEST_CODE.
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE)
    }

    private fun configureGoogleClient() {
        // requestIdToken with the web client ID makes the signed-in account carry an ID token,
        // which onActivityResult needs in order to build the Firebase credential.
        var gso : GoogleSignInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // connection failures to onConnectionFailed.
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this,this)
            .addApi(Auth.GOOGLE_SIGN_IN_API,gso)
            .build()
        mGoogleApiClient.connect()
    }

//    FACEBOOK

    fun handleFacebookAccessToken(token : AccessToken){
        // Firebase checks the Facebook token and signs in the matching user; success goes through
        // successLogin like the other routes.
        val facebookCredential = FacebookAuthProvider.getCredential(token.token)
        firebaseAuth!!
            .signInWithCredential(facebookCredential)
            .addOnFailureListener(object : OnFailureListener{
                override fun onFailure(e: Exception) {
                    Toast.makeText(this@LoginActivity, e.message, Toast.LENGTH_LONG).show()
                }
            })
            .addOnSuccessListener(object : OnSuccessListener<AuthResult>{
                override fun onSuccess(p0: AuthResult?) {
                    successLogin()
                }
            })
    }

    // Both Facebook and Google results arrive here, and the Facebook manager is given every result
    // first.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(callbackManager != null){
            callbackManager!!.onActivityResult(requestCode,resultCode,data)
        }
        if(requestCode == GOOGLE_SIGN_IN_REQUEST_CODE){
            var signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if(signInResult.isSuccess){
                val account = signInResult.signInAccount
                // Only the ID token is passed, and the access-token argument is left null.
                val credential = GoogleAuthProvider.getCredential(account!!.idToken , null)
                firebaseAuthWithGoogle(credential)
            }
            else{
                // A dismissed account picker also lands here, since it returns an unsuccessful
                // result.
                Toast.makeText(this,"Login Unsuccessful" , Toast.LENGTH_LONG).show()
            }
        }
    }


    // Follows the same success path as the other routes: successLogin on success, and the error
    // message as a long toast on failure.
    private fun firebaseAuthWithGoogle(credential : AuthCredential){
        firebaseAuth!!.signInWithCredential(credential)
            .addOnSuccessListener(object : OnSuccessListener<AuthResult>{
                override fun onSuccess(p0: AuthResult?) {
                    successLogin()
                }
            })
            .addOnFailureListener(object : OnFailureListener{
                override fun onFailure(e: Exception) {
                    Toast.makeText(this@LoginActivity,""+e.message,Toast.LENGTH_LONG).show()
                }
            })


    }

}
