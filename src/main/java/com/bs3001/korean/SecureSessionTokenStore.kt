package com.bs3001.korean

import android.content.Context

// Keeps the account token in the app's private preferences, apart from the learning database.
class SecureSessionTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("bskorean_session", Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun loadToken(): String = preferences.getString(KEY_TOKEN, "").orEmpty()

    fun clear() {
        preferences.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "api_token"
    }
}
