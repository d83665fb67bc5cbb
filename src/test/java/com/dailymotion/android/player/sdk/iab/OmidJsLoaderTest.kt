/*
 * Checks that OmidJsLoader.getOmidJs returns exactly the full text of the omsdk_v1 raw resource,
 * read here independently through the Robolectric application's resources as the expected value.
 */
package com.dailymotion.android.player.sdk.iab

import android.content.Context
import com.dailymotion.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OmidJsLoaderTest {
    @Test
    fun returnsRawFileText() {
        val context = RuntimeEnvironment.getApplication()
        val expected = context.resources.openRawResource(R.raw.omsdk_v1).bufferedReader().readText()
        assertEquals(expected, OmidJsLoader.getOmidJs(context))
    }
}
