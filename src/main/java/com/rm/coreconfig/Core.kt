/*
 * Reads a raw JSON resource into a Config once per process, then fills its runtime fields from
 * CCUtility and Build. getConfig caches the result under a lock, and getConfigInternal hands back
 * that cache only when the buildConfig class's package name contains "com.rm". userClass is set
 * later on a background coroutine, so it may still be null just after getConfig returns.
 */
package com.rm.coreconfig

import android.content.Context
import android.os.Build
import androidx.annotation.RawRes
import com.rm.tracking.EventTrackingListener
import java.io.BufferedReader
import java.io.InputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class Core<T>(private val context: Context, @RawRes private val rawResId: Int, buildConfig: Class<T>,
                        eventTrackingListener: EventTrackingListener
) {
    private val config: Config

    companion object {

        var coreConfigTrackingListener : EventTrackingListener? = null
            private set

        @Volatile
        private var instance: Config? = null

        fun <T> getConfig(context: Context,
                          @RawRes resId : Int,
                          buildConfig: Class<T>,
                          eventTrackingListener: EventTrackingListener) =
            instance ?: synchronized(Config::class.java) {
                instance ?: Core(context, resId, buildConfig, eventTrackingListener).config.also { instance = it }
            }

        fun<T> getConfigInternal(buildConfig: Class<T>) : Config? {
            // Package.toString() yields text like "package com.rm…", so a substring check is used;
            // a null package gives null.
            return if(buildConfig.`package`?.toString()?.contains("com.rm") == true) {
                instance
            } else {
                null
            }
        }
    }

    private fun readJsonConfig(): String {
        val inputStream: InputStream = context.resources.openRawResource(rawResId)
        return inputStream.bufferedReader().use(BufferedReader::readText)
    }

    init {
        config = Json.Default.decodeFromString(Config.serializer(), readJsonConfig())
        coreConfigTrackingListener = eventTrackingListener

        val utilities = CCUtility(context, buildConfig)
        config.app.apply {
            versionCode = utilities.versionCode
            versionName = utilities.versionName
            pubId = utilities.getPublisherId(config.app.applicationId)
            uuid = utilities.uuid
            device = Build.DEVICE
            apiLevel = Build.VERSION.SDK_INT.toString()

            // Fire-and-forget, so failures or slow lookups leave userClass null without affecting
            // construction.
            GlobalScope.launch {
                utilities.getUserClass(config.app.productId)?.let {
                    userClass = it.userClass
                }
            }
        }
    }
}
