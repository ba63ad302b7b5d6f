package xyz.fennevio.host.ui

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.provider.Settings

import xyz.fennevio.host.HostApp
import xyz.fennevio.host.R
import xyz.fennevio.host.capture.SessionService
import xyz.fennevio.host.databinding.ActivityMainBinding
import xyz.fennevio.host.input.InputService

/** Main screen: registration and accessibility status, register, start and stop a session. */
class MainActivity : Activity() {
    private lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnRegister.setOnClickListener { startActivity(Intent(this, RegistrationActivity::class.java)) }
        b.btnStart.setOnClickListener {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_CAPTURE)
        }
        b.btnStop.setOnClickListener { stopService(Intent(this, SessionService::class.java)) }
        b.btnAccessibility.setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }

    override fun onResume() {
        super.onResume()
        val name = HostApp.prefs(this).getString(HostApp.KEY_DEVICE_NAME, null)
        b.status.text = if (name != null) getString(R.string.status_registered, name) else getString(R.string.status_not_registered)
        b.btnStart.isEnabled = name != null
        b.accessibilityStatus.setText(if (InputService.instance != null) R.string.accessibility_on else R.string.accessibility_off)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data == null) return
        startForegroundService(Intent(this, SessionService::class.java)
            .putExtra(SessionService.EXTRA_RESULT_CODE, resultCode)
            .putExtra(SessionService.EXTRA_DATA, data))
    }

    companion object { private const val REQUEST_CAPTURE = 1 }
}
