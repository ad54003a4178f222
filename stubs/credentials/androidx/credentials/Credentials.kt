// Sign-in stand-in, not the androidx.credentials library: only the members that GoogleAuth.kt calls. It plays a device
// with one Google account, whose email is the system property stubs.googleAccount (default learner@example.com).
package androidx.credentials

import android.content.Context
import android.os.Bundle
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class CredentialManager private constructor() {
    /**
     * Answers at once and prompts nobody, whereas the real getCredential suspends while the user
     * picks an account.
     */
    fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val email = System.getProperty("stubs.googleAccount", "learner@example.com")
        val data = GoogleIdTokenCredential.accountData(email, request.option.nonce)
        return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
    }

    /**
     * This body is empty, whereas the real call clears the credential state that providers keep.
     */
    fun clearCredentialState(request: ClearCredentialStateRequest) {
    }

    companion object {
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}

class GetCredentialRequest private constructor(internal val option: GetSignInWithGoogleOption) {
    class Builder {
        private var option: GetSignInWithGoogleOption? = null

        fun addCredentialOption(option: GetSignInWithGoogleOption): Builder = apply { this.option = option }

        fun build(): GetCredentialRequest = GetCredentialRequest(checkNotNull(option) { "No credential option" })
    }
}

class GetCredentialResponse(val credential: CustomCredential)

class CustomCredential(val type: String, val data: Bundle)

class ClearCredentialStateRequest
