package com.veldaren.rocketl

import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.Telephony.Sms
import host.providers.ContactsProvider
import host.providers.TelephonyProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The phone's part: registers its SMS/MMS and contacts stores (stand-ins in stubs/host), empty; delivers SMS. */
object HostStores {
    fun install() {
        val telephony = Robolectric.buildContentProvider(TelephonyProvider::class.java).create(ProviderInfo().apply { authority = "sms;mms;mms-sms" }).get()
        listOf("sms", "mms", "mms-sms").forEach { ShadowContentResolver.registerProviderInternal(it, telephony) }
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
    }

    /** The SMS_DELIVER broadcast the phone sends for an SMS from [from]: one 3GPP PDU, text in UCS-2. */
    fun deliver(from: String, text: String, action: String = Sms.Intents.SMS_DELIVER_ACTION) {
        Thread.sleep(2) // each message its own date
        val digits = from.removePrefix("+")
        val address = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val ud = text.toByteArray(Charsets.UTF_16BE)
        val pdu = byteArrayOf(0, 4, digits.length.toByte(), 0x91.toByte()) + address +
            byteArrayOf(0, 8, 0x62, 0x21, 0x71, 0x41, 0x02, 0, 0, ud.size.toByte()) + ud
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
