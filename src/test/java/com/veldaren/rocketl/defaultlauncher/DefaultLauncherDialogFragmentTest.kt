/*
 * Checks that each of the default-launcher dialog's two buttons reports its own choice to the
 * listener and closes the dialog. Each tap builds a fresh activity and dialog, so the two calls
 * share only the choices list, and the test asserts the order in which it was filled.
 */
package com.veldaren.rocketl.defaultlauncher

import android.os.Looper
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.myhomescreen.messenger.home.emoji.lite.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultLauncherDialogFragmentTest {
    /**
     * Every dialog's listener appends to this one list across calls of tap, so it records the
     * choices in the order the buttons were pressed.
     */
    private val choices = mutableListOf<String>()

    private fun tap(button: Int) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = DefaultLauncherDialogFragment()
        dialog.setDefaultChoiceListener(object : DefaultLauncherDialogFragment.OnDefaultChoiceListener {
            override fun onDefaultSelected() { choices += "default" }
            override fun onDismiss() { choices += "dismiss" }
        })
        dialog.show(activity.supportFragmentManager, "default")
        // Idling runs the pending show transaction; without it requireView would find no view to
        // click.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireView().findViewById<Button>(button).performClick()
        // The second idle lets the dismissal finish, so isAdded is false only if the button closed
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun okSelectsDefaultAndCancelDismisses() {
        tap(R.id.default_ok)
        tap(R.id.default_cancel)
        assertEquals(listOf("default", "dismiss"), choices)
    }
}
