/*
 * On a broadcast, restarts the SMS listener when the sos_wait_sms setting is true; a null or false
 * value does nothing.
 */
package com.lorroren.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorroren.cfg.Setting;

public class BootListener  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = Setting.getSharedPreferences(context);
		Boolean start = Setting.sos_wait_sms.read(prefs, context);
		if (start != null && start){
			SMSListener.startSMSListener(context);
		}
	}
}
