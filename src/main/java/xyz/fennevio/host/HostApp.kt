package xyz.fennevio.host

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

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
        // Recreating an existing channel only updates its name and description, so the importance
        // set here stays fixed after the first launch.
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_ID = "remote_session"
    }
}
