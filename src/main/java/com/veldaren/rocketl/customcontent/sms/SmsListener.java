/*
 * Handles an incoming-SMS broadcast by logging and tracking it, sending the app its own
 * SMS-received broadcast, and binding to SMSPollingService through the app's services manager.
 * Once connected, the service gets the original intent and context to process the message.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.base.BaseBoundService;
import com.veldaren.rocketl.util.Utils;

import timber.log.Timber;

public class SmsListener extends BroadcastReceiver {

    /**
     * Holds the intent used for the last bind, so its component can be unbound before a new bind
     * starts.
     */
    public Intent intentPollingService;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Timber.i("SMS Received");

        Utils.trackEvent("action_message_received", "sms");


        // The re-broadcast carries only the action and no extras from the incoming message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.myhomescreen.messenger.home.emoji.lite.action.SMS_RECEIVED");
        context.getApplicationContext().sendBroadcast(broadcastIntent);


        if (intentPollingService != null)
            LauncherApp.servicesManager.unbindService(intentPollingService.getComponent());

        intentPollingService = new Intent(context, SMSPollingService.class);
        LauncherApp.servicesManager.bindService(intentPollingService, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                // Only this binder type is used, and the service behind it is cast straight to
                // SMSPollingService.
                if (iBinder instanceof BaseBoundService.NotificationServiceBinder) {
                    SMSPollingService smsService = (SMSPollingService) ((BaseBoundService.NotificationServiceBinder) iBinder).getService();


                    smsService.newSMSActivity(intent, context);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);

    }


}
