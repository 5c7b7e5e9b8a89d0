package de.zalverex.here.data

import android.content.Context

/** Where the repository keeps its session, chat seed and sign-in state. */
interface SecretStore {
    fun read(key: String): String?
    fun write(key: String, value: String?)
}

/** Keeps the values in the app's private preferences; a null value removes the key. */
class PreferenceSecretStore(context: Context) : SecretStore {
    private val preferences = context.getSharedPreferences("here.secrets", Context.MODE_PRIVATE)
    override fun read(key: String): String? = preferences.getString(key, null)
    /**
     * commit rather than apply: the value is on disk when this returns, at the cost of blocking
     * the caller.
     */
    override fun write(key: String, value: String?) { preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit() }
}
