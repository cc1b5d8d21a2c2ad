// Stand-in for Firebase Authentication, which is not served here: a sign-in service, so a plain
// one. Accounts live in this process only; only the members the app calls.
package com.google.firebase.auth

import android.util.Base64

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import org.json.JSONObject

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val provider: String, internal val token: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}

class FirebaseAuth internal constructor() {
    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = HashMap<String, Account>()
    private var nextUid = 1

    var currentUser: FirebaseUser? = null
        private set

    /** As Firebase's, both calls throw at once on an empty email or password. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        if (accounts.containsKey(email)) {
            return Tasks.forException(Exception("The account could not be created"))
        }
        return signIn(add(email, password))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        val account = accounts[email]
        if (account == null || account.password == null || account.password != password) {
            return Tasks.forException(Exception("The email or the password is wrong"))
        }
        return signIn(account)
    }

    /** The same token, the same user: a Google ID token's claims carry its email. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.token ?: return Tasks.forException(Exception("No token"))
        val email = emailOf(token) ?: "${token.hashCode().toUInt()}@${credential.provider}"
        return signIn(accounts[email] ?: add(email, null))
    }

    fun signOut() {
        currentUser = null
    }

    private fun add(email: String, password: String?): Account {
        val account = Account(FirebaseUser("uid" + nextUid++, email), password)
        accounts[email] = account
        return account
    }

    private fun signIn(account: Account): Task<AuthResult> {
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    private fun emailOf(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return try {
            val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            claims.optString("email").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        // Replaced by the tests, for a fresh start.
        internal var instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
