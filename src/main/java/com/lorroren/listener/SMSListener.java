package com.lorroren.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.lorroren.service.SOSListenService;

/**
 * Hands each incoming SMS that carries the SOS tag to SOSListener, as the sender's number followed
 * by the message text.
 */
public class SMSListener extends BroadcastReceiver {

	/**
	 * The tag that SMSRecipientsActivity.getSMSPrefix writes.
	 */
	static final String SOS_TAG = "[SOS GEO:";

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0)
			return;
		// The parts of one long message arrive together and are joined again.
		StringBuilder text = new StringBuilder();
		for (SmsMessage part : parts)
			text.append(part.getMessageBody());
		if (text.indexOf(SOS_TAG) >= 0) {
			Intent sos = new Intent(SOSListener.SOS);
			sos.setPackage(context.getPackageName());
			sos.putExtra(SOSListener.body, parts[0].getOriginatingAddress() + text);
			context.sendBroadcast(sos);
		}
	}

	public static void startSMSListener(Context context) {
		context.startService(new Intent(context, SOSListenService.class));
	}
}
