package com.id.doom

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Starts the app the way Android does, in Robolectric: DoomActivity created, started and resumed,
 * then the main looper run past the start-up update check (3.5 s), and the title of any dialog
 * then on screen printed. Run it with: mvn test -Dtest=DoomLauncher
 */
@RunWith(RobolectricTestRunner::class)
class DoomLauncher {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(DoomActivity::class.java).setup().get()
        println("DoomActivity started: resumed=${!activity.isFinishing}, engine log: ${System.getenv("DOOM_STUB_LOG")}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        // The check answers from its own thread; give it up to 10 s.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true) break
            Thread.sleep(100)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog?.isShowing == true) {
            println("Dialog on screen: ${shadowOf(dialog).title}")
        } else {
            println("No dialog on screen")
        }
    }
}
