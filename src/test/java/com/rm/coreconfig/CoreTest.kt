/*
 * Tests how Core builds its config from a raw resource. The first test loads core_config and
 * checks values taken from the file and from the runtime. It then asks again with a resource that
 * is not a config and expects the same object, so only the first call reads a file;
 * getConfigInternal for that BuildConfig class is still expected to be null. The second test feeds
 * that resource to the constructor and expects a SerializationException.
 */
package com.rm.coreconfig

import android.content.Context
import android.content.res.Resources
import com.myhomescreen.messenger.home.emoji.lite.BuildConfig
import com.myhomescreen.messenger.home.emoji.lite.R
import com.rm.tracking.EventTrackingListener
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val listener = object : EventTrackingListener {
        override fun trackEvent(eventName: String, eventData: Map<String, String>?) {}
    }

    @Test
    fun configIsFilledFromRawFileOnce() {
        val context = RuntimeEnvironment.getApplication()
        val config = Core.getConfig(context, R.raw.core_config, BuildConfig::class.java, listener)
        assertEquals("messenger", config.app.productId)
        assertEquals(1, config.app.versionCode)
        assertEquals("1.0", config.app.versionName)
        // Only the presence of a uuid is checked, not its value.
        assertNotNull(config.app.uuid)
        assertEquals(android.os.Build.VERSION.SDK_INT.toString(), config.app.apiLevel)
        assertSame(config, Core.getConfig(context, R.raw.omsdk_v1, BuildConfig::class.java, listener))
        assertNull(Core.getConfigInternal(BuildConfig::class.java))
    }

    @Test(expected = SerializationException::class)
    fun malformedConfigIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        Core(context, R.raw.omsdk_v1, BuildConfig::class.java, listener)
    }
}
