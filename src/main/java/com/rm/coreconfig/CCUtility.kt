/*
 * Each getter works on demand. The version fields are read from the given class by reflection on
 * every access. The UUID is read from preferences and is made and saved only when it is absent.
 * Lookups that fail give null rather than throwing.
 */
package com.rm.coreconfig

import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Device and build facts for [Core]: the version from the app's BuildConfig class, an install
 * UUID kept in the core's preferences, the installer as publisher and a user class by install age.
 */
class CCUtility<T>(private val context: Context, private val buildConfig: Class<T>) {
    private val preferences = context.getSharedPreferences("com.rm.coreconfig", Context.MODE_PRIVATE)

    val versionCode: Int?
        get() = buildConfigField("VERSION_CODE") as? Int

    val versionName: String?
        get() = buildConfigField("VERSION_NAME") as? String

    /**
     * The first read generates and stores a UUID, and later reads return the stored one.
     */
    val uuid: String?
        get() = preferences.getString(KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_UUID, it).apply() }

    /**
     * Android R and later ask getInstallSourceInfo, older releases the deprecated
     * getInstallerPackageName; an unknown package or any other failure yields null.
     */
    fun getPublisherId(applicationId: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(applicationId).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(applicationId)
        }
    } catch (e: Exception) {
        null
    }

    suspend fun getUserClass(productId: String): UserClass? {
        val installed = try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            return null
        }
        // Whole days since first install, rounded down: 6.9 days gives 6 and so "p_new" for
        // product "p", while 7 days gives "p_retained".
        val days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installed)
        return UserClass(productId + "_" + if (days < NEW_USER_DAYS) "new" else "retained")
    }

    private fun buildConfigField(name: String): Any? =
        try { buildConfig.getField(name).get(null) } catch (e: ReflectiveOperationException) { null }

    data class UserClass(val userClass: String?)

    private companion object {
        const val KEY_UUID = "uuid"
        const val NEW_USER_DAYS = 7
    }
}
