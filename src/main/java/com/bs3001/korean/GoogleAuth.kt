/*
 * Runs Google sign-in through Android Credential Manager and turns the response into a
 * GoogleSignInToken. signIn creates a fresh random nonce and puts it in a Sign in with Google
 * request for the given server client ID. It then waits for the user's credential, and
 * tokenFromResult checks its type and copies out the token, email and name. clearCredentialState
 * drops the stored sign-in state.
 */
package com.bs3001.korean

import android.app.Activity
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom

class GoogleAuth(private val activity: Activity) {
    private val credentialManager = CredentialManager.create(activity)

    suspend fun signIn(serverClientId: String): GoogleSignInToken {
        // A blank client ID fails with IllegalArgumentException before any request is made.
        require(serverClientId.isNotBlank()) { "Google Web Client ID is not configured" }
        val nonce = secureNonce()
        val googleIdOption = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        val result = credentialManager.getCredential(activity, request)
        // The same nonce goes into both the request and the returned token, so it can be compared
        // with the ID token's nonce claim.
        return tokenFromResult(result, nonce)
    }

    suspend fun clearCredentialState() {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }

    private fun tokenFromResult(result: GetCredentialResponse, nonce: String): GoogleSignInToken {
        val credential = result.credential
        // Any other credential type ends with IllegalStateException.
        check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "Google credential was not returned"
        }
        val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
        return GoogleSignInToken(
            idToken = googleCredential.idToken,
            nonce = nonce,
            email = googleCredential.id,
            displayName = googleCredential.displayName ?: googleCredential.id.substringBefore("@"),
        )
    }

    private fun secureNonce(byteLength: Int = 32): String {
        val bytes = ByteArray(byteLength)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes encode to 43 URL-safe characters with no padding or line breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
