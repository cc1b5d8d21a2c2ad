/*
 * Robolectric tests that drive LoginActivity, RegisterActivity and MainContainerActivity by
 * clicking their views and reading their toasts and the activities they start. Each test begins
 * from freshStart(). Account state is set up with FirebaseAuth and the "Users" entries in
 * FirebaseDatabase, and results are checked against them. Google and Facebook sign-ins are
 * simulated by feeding a built result back to the activity as the result of the request the button
 * started.
 */
package edu.dordevik.justinanime.Activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.database.FirebaseDatabase

import edu.dordevik.justinanime.Model.Users
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.entries
import edu.dordevik.justinanime.freshStart
import edu.dordevik.justinanime.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun setUp() = freshStart()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Pops the next started intent from the shadow's queue and returns its activity class, or null
     * when nothing more was started.
     */
    private fun nextStarted(activity: Activity): Class<*>? =
        shadowOf(activity).nextStartedActivity?.component?.className?.let { Class.forName(it) }

    private fun users() = entries("Users", Users::class.java)

    /**
     * The account always gets the password "secret1" and, as created, becomes FirebaseAuth's
     * current user. A Users entry is written only when a name is given, and its push key doubles
     * as the entry's id.
     */
    private fun signedUp(email: String, name: String? = null) {
        auth.createUserWithEmailAndPassword(email, "secret1")
        if (name != null) {
            val ref = FirebaseDatabase.getInstance().getReference("Users")
            val key = ref.push().key!!
            ref.child(key).setValue(Users(key, email, name, "01/02/2000", ""))
        }
    }

    private fun main() = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()

    @Test
    fun launchesTheLoginScreenWithItsFieldsAndButtons() {
        val activity = login()
        assertEquals("", activity.findViewById<EditText>(R.id.edtUsername).text.toString())
        assertEquals("Login", activity.findViewById<Button>(R.id.btnLogin).text.toString())
        // Picks out the characters at positions 28 to 35 of the longer sign-up prompt, so changing
        // the text before "Sign Up" changes these indices.
        assertEquals("Sign Up", activity.findViewById<TextView>(R.id.txtRegis).text.substring(28, 35))
        assertEquals("Continue with Facebook", activity.findViewById<TextView>(R.id.btnFacebook).text.toString())
    }

    private fun register() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    @Test
    fun registersWithADateOfBirthFromThePickerThenOpensLogin() {
        val activity = register()
        // an empty form is not sent
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.findViewById<EditText>(R.id.edtEmail).setText("rin@example.com")
        activity.findViewById<EditText>(R.id.edtUsername).setText("Rin")
        activity.findViewById<EditText>(R.id.edtPassword).setText("secret1")
        // Clicking the date-of-birth field opens a DatePickerDialog instead of a keyboard.
        activity.findViewById<EditText>(R.id.edtDOB).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
        // Calendar.MARCH is 2, counting from zero, yet the field must read 03/05/2001: the month
        // is written counting from one, in month/day/year order.
        picker.updateDate(2001, Calendar.MARCH, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("03/05/2001", activity.findViewById<EditText>(R.id.edtDOB).text.toString())

        activity.findViewById<Button>(R.id.btnRegister).performClick()
        waitFor { activity.isFinishing }
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java, nextStarted(activity))
        // single() also asserts that exactly one Users entry was written.
        val user = users().single()
        assertEquals(listOf("rin@example.com", "Rin", "03/05/2001"), listOf(user.email, user.name, user.birthDate))
        auth.signOut()
        // Signing in again after sign-out confirms that the account was created with the typed
        // password.
        assertTrue(auth.signInWithEmailAndPassword("rin@example.com", "secret1").isSuccessful)

        // an email already in use makes no account and no second entry
        val again = register()
        again.findViewById<EditText>(R.id.edtEmail).setText("rin@example.com")
        again.findViewById<EditText>(R.id.edtPassword).setText("other12")
        again.findViewById<Button>(R.id.btnRegister).performClick()
        waitFor { true }
        // The failed sign-up keeps the form open, and the count checks that no second Users entry
        // was made.
        assertFalse(again.isFinishing)
        assertEquals(1, users().size)
    }

    @Test
    fun signsInWithEmailAndPasswordButNotWithAWrongOne() {
        signedUp("sora@example.com")
        auth.signOut()
        val activity = login()
        activity.findViewById<EditText>(R.id.edtUsername).setText("sora@example.com")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // A missing password gets the same toast as an empty form.
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.edtPassword).setText("wrong")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { true }
        assertFalse(activity.isFinishing)
        // A wrong password neither leaves the screen nor signs anyone in.
        assertNull(auth.currentUser)

        activity.findViewById<EditText>(R.id.edtPassword).setText("secret1")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { activity.isFinishing }
        assertEquals(MainContainerActivity::class.java, nextStarted(activity))
        assertEquals("sora@example.com", auth.currentUser!!.email)
    }

    @Test
    fun aSignedInUserGoesStraightToTheMainScreen() {
        // signedUp leaves the user signed in, so LoginActivity finishes as soon as it is set up
        // and goes straight to the main screen.
        signedUp("kai@example.com")
        val activity = login()
        assertTrue(activity.isFinishing)
        assertEquals(MainContainerActivity::class.java, nextStarted(activity))
    }

    @Test
    fun signsInWithGoogleWhoseTokenCarriesTheEmail() {
        val activity = login()
        activity.findViewById<View>(R.id.btnGoogle).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The token has the three dot-separated parts of a JWT; only its middle part is built from
        // real JSON, base64url-encoded with the email claim this sign-in is expected to read.
        val claims = Base64.encodeToString("""{"email":"gina@example.com"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val account = GoogleSignInAccount.zaa("""{"id":"1","tokenId":"h.$claims.s","email":"gina@example.com","expirationTime":4102444800,"obfuscatedIdentifier":"1","grantedScopes":[]}""")
        // The account goes back under the "googleSignInAccount" extra, as the result of the exact
        // intent the button started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor { activity.isFinishing }
        assertEquals("gina@example.com", auth.currentUser!!.email)
        assertEquals(MainContainerActivity::class.java, nextStarted(activity))
    }

    @Test
    fun aFailedGoogleSignInStaysOnTheLoginScreen() {
        val activity = login()
        activity.findViewById<View>(R.id.btnGoogle).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val cancelled = Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
        // A cancelled status under "googleSignInStatus" with RESULT_CANCELED must produce the
        // failure toast and no user.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", cancelled))
        waitFor { true }
        assertEquals("Login Unsuccessful", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(auth.currentUser)
    }

    @Test
    fun signsInWithFacebookThroughFirebase() {
        val activity = login()
        activity.findViewById<View>(R.id.btnFacebook).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val token = AccessToken("fb-token", "000000000000000", "fb-user", listOf("email"), null, null,
            AccessTokenSource.WEB_VIEW, null, null, null)
        // LoginClient's Request and Result are not public, so the test builds them by reflection
        // and sends the Result under the "com.facebook.LoginFragment:Result" extra.
        val request = Class.forName("com.facebook.login.LoginClient\$Request").getDeclaredConstructor(
            LoginBehavior::class.java, Set::class.java, DefaultAudience::class.java, String::class.java, String::class.java, String::class.java
        ).apply { isAccessible = true }.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest", "000000000000000", "auth")
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        waitFor { activity.isFinishing }
        val firebaseUser = auth.currentUser!!
        assertEquals(MainContainerActivity::class.java, nextStarted(activity))
        // the same token signs in the same user again
        auth.signOut()
        // Signing in again with a credential for the same token must give back the same uid, so
        // one Facebook token maps to one Firebase user.
        auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token"))
        assertEquals(firebaseUser.uid, auth.currentUser!!.uid)
    }

    @Test
    fun theDrawerShowsTheUsersNameAndMakesAnEntryForAUserWithNone() {
        signedUp("other@example.com", "Other")
        // Ren signs up last and so is the current user; the header must show Ren's name, not the
        // entry written first.
        signedUp("ren@example.com", "Ren")
        val activity = main()
        waitFor { activity.findViewById<TextView>(R.id.txt_username).text.toString() == "Ren" }

        // This user has no Users entry, so the main screen must write one with the email as the
        // name and show it, making three entries.
        signedUp("new@example.com")
        val second = main()
        waitFor { users().size == 3 }
        assertEquals("new@example.com", users().single { it.email == "new@example.com" }.name)
        waitFor { second.findViewById<TextView>(R.id.txt_username).text.toString() == "new@example.com" }
    }

    @Test
    fun theTabsFollowTheBottomNavigationAndSwiping() {
        signedUp("tab@example.com", "Tab")
        val activity = main()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        // The notifications item selects page 3, and moving the pager to page 1 must check the
        // discover item instead, so the link runs both ways.
        nav.selectedItemId = R.id.navigation_notifications
        assertEquals(3, pager.currentItem)
        pager.currentItem = 1
        assertTrue(nav.menu.findItem(R.id.navigation_discover).isChecked)
        assertFalse(nav.menu.findItem(R.id.navigation_notifications).isChecked)
    }

    @Test
    fun editsTheUserNameFromTheDrawerHeader() {
        signedUp("yui@example.com", "Yui")
        // The controller is kept so that the activity can be taken through pause, stop and destroy
        // at the end.
        val controller = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        val activity = controller.get()
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val button = header.findViewById<Button>(R.id.btn_editProfile)
        waitFor { header.findViewById<TextView>(R.id.txt_username).text.toString() == "Yui" }
        // The first click switches the header into edit mode and shows the text field; the second
        // click saves and switches back.
        button.performClick()
        assertEquals("Save Username", button.text.toString())
        assertEquals(View.VISIBLE, header.findViewById<EditText>(R.id.edt_change_username).visibility)
        header.findViewById<EditText>(R.id.edt_change_username).setText("Yui Hirasawa")
        button.performClick()
        assertEquals("Edit Username", button.text.toString())
        waitFor { users().single().name == "Yui Hirasawa" }

        // saving again leaves only the header's listener on Users, and closing the screen that one
        button.performClick()
        button.performClick()
        waitFor { true }
        // After two save cycles only one listener on the "Users" path remains, and destroying the
        // activity must remove it too.
        assertEquals(1, usersListeners())
        controller.pause().stop().destroy()
        assertEquals(0, usersListeners())
    }

    /**
     * Counts the database's registered listeners whose first element is the path list ["Users"].
     */
    private fun usersListeners() = FirebaseDatabase.getInstance().listeners.count { it.first == listOf("Users") }

    @Test
    fun signsOutOfFirebaseAndFacebook() {
        signedUp("mio@example.com", "Mio")
        // A current Facebook token is set so the test can see that sign-out clears it as well.
        AccessToken.setCurrentAccessToken(AccessToken("fb", "000000000000000", "u", null, null, null, AccessTokenSource.WEB_VIEW, null, null, null))
        val activity = main()
        // The sign-out item is passed to onNavigationItemSelected directly, without opening the
        // drawer.
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.sign_out))
        assertNull(auth.currentUser)
        assertNull(AccessToken.getCurrentAccessToken())
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java, nextStarted(activity))
    }
}
