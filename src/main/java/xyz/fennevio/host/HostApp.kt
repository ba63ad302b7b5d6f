/*
 * Registers the remote-session notification channel at app startup and offers static helpers over
 * the private "host" SharedPreferences file, where a saved broker or relay address takes
 * precedence over the build-time default.
 */
package xyz.fennevio.host

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

/** Creates the low-importance notification channel shown during a remote session. */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while this device can be viewed/controlled remotely."
            setShowBadge(false)
        }
        // Running this on every launch does no harm, because creating a channel whose ID already
        // exists does not reset importance the user has changed.
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_ID = "remote_session"
        const val KEY_BROKER_URL = "broker_url"
        const val KEY_RELAY_URL = "relay_url"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_DEVICE_NAME = "device_name"

        /** The app's settings: broker and relay addresses, and the registered device. */
        fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("host", Context.MODE_PRIVATE)
        /**
         * getString returns null only when the key was never saved or has been removed, so
         * removing the key brings back the BuildConfig default.
         */
        fun brokerUrl(c: Context) = prefs(c).getString(KEY_BROKER_URL, null) ?: BuildConfig.DEFAULT_BROKER_URL
        fun relayUrl(c: Context) = prefs(c).getString(KEY_RELAY_URL, null) ?: BuildConfig.DEFAULT_RELAY_URL
    }
}
