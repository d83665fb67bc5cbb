package com.veldaren.rocketl

import android.content.pm.ProviderInfo
import host.providers.ContactsProvider
import host.providers.TelephonyProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

/** The phone's part: registers its SMS/MMS and contacts stores (stand-ins in stubs/host), empty. */
object HostStores {
    fun install() {
        val telephony = Robolectric.buildContentProvider(TelephonyProvider::class.java).create(ProviderInfo().apply { authority = "sms;mms;mms-sms" }).get()
        listOf("sms", "mms", "mms-sms").forEach { ShadowContentResolver.registerProviderInternal(it, telephony) }
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
    }
}
