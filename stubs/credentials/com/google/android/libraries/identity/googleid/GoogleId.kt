// Sign-in stand-in, not Google's googleid library: only the members that GoogleAuth.kt calls. The id token is an
// unsigned JWT whose claims carry the account's email, a display name and the requested nonce.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import android.util.Base64
import org.json.JSONObject

class GetSignInWithGoogleOption private constructor(val serverClientId: String, val nonce: String?) {
    class Builder(private val serverClientId: String) {
        private var nonce: String? = null

        fun setNonce(nonce: String?): Builder = apply { this.nonce = nonce }

        fun build(): GetSignInWithGoogleOption = GetSignInWithGoogleOption(serverClientId, nonce)
    }
}

class GoogleIdTokenCredential private constructor(val id: String, val idToken: String, val displayName: String?) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        /**
         * A missing id or id_token becomes an empty string here, whereas the real createFrom
         * throws GoogleIdTokenParsingException.
         */
        fun createFrom(data: Bundle): GoogleIdTokenCredential =
            GoogleIdTokenCredential(data.getString("id").orEmpty(), data.getString("id_token").orEmpty(), data.getString("display_name"))

        internal fun accountData(email: String, nonce: String?): Bundle {
            val displayName = email.substringBefore("@").replaceFirstChar { it.uppercase() }
            val claims = JSONObject().put("email", email).put("name", displayName).put("nonce", nonce.orEmpty())
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            val header = Base64.encodeToString("""{"alg":"none"}""".toByteArray(), flags)
            val idToken = "$header.${Base64.encodeToString(claims.toString().toByteArray(), flags)}."
            return Bundle().apply {
                putString("id", email)
                putString("id_token", idToken)
                putString("display_name", displayName)
            }
        }
    }
}
