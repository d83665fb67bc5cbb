/*
 * Drives the customize-theme screen under Robolectric. Tapping a size row updates the preview text
 * size and shows the save button. A free size is saved at once into CustomThemeUtility and its
 * shared preferences. A premium size, tapped and saved without a purchase, opens the offer
 * fragment and leaves the saved size untouched.
 */
package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility.Companion.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomizeThemeTest {
    @Test
    fun aSizeIsPreviewedAndSavedAPremiumOneOnlyWithThePurchase() {
        val activity = Robolectric.buildActivity(CustomizeThemeActivity::class.java).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.customize_size_rv)
        val preview = activity.findViewById<TextView>(R.id.customize_preview_tv)
        val save = activity.findViewById<View>(R.id.customize_save_btn)
        // Rows are found by the enum's ordinal, so the adapter must list sizes in Size declaration
        // order. A row that is not laid out gives a null holder, and the !! then fails the test.
        fun tap(size: Size) = rows.findViewHolderForAdapterPosition(size.ordinal)!!.itemView.performClick()

        tap(Size.SMALL)
        // The preview size is in pixels, so it is compared with 14 sp times scaledDensity; at a
        // scaledDensity of 2.0 it must be 28 px, within 0.1.
        assertEquals(14f * activity.resources.displayMetrics.scaledDensity, preview.textSize, 0.1f)
        assertEquals(View.VISIBLE, save.visibility)
        save.performClick()
        // After the save the button stays hidden until another unsaved change.
        assertEquals(View.GONE, save.visibility)
        assertEquals(Size.SMALL, CustomThemeUtility.currentSize)
        val prefs = activity.getSharedPreferences(CustomThemeUtility.PREFS, Context.MODE_PRIVATE)
        assertEquals("SMALL", prefs.getString("text_size", null))

        // LARGE is premium and nothing is bought: the offer shows, the size stays unsaved.
        tap(Size.LARGE)
        save.performClick()
        // The offer fragment can only be found by its tag after the pending main-thread work has
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Iap"))
        assertEquals(Size.SMALL, CustomThemeUtility.currentSize)
        assertEquals(View.VISIBLE, save.visibility)
    }
}
