/*
 * Drives the SOS receiving path under Robolectric: sms builds a raw incoming-SMS broadcast,
 * deliver starts SOSListenService and sends that broadcast, and each test reads the posted
 * notification and the services the app started. setUp makes a one-row cursor holding the name Ann
 * the contacts answer, so every notification text begins with Ann. For speech, the test picks the
 * SOSPlayTTSService intent out of the started services, runs that service and reports the engine
 * ready itself.
 */
package com.lorroren.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;

import com.lorroren.R;
import com.lorroren.Tracks;
import com.lorroren.FakeContacts;
import com.lorroren.cfg.Setting;
import com.lorroren.service.SOSListenService;
import com.lorroren.service.SOSPlayTTSService;
import com.lorroren.service.processors.VibateServiceProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Receiving an SOS: an SMS reaches the running SOSListenService and ends in a notification,
 * sound, vibration and voice.
 */
@RunWith(RobolectricTestRunner.class)
public class SOSTest {
	Application app;
	NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		RoboCursor names = new RoboCursor();
		names.setColumnNames(Arrays.asList(PhoneLookup.DISPLAY_NAME));
		names.setResults(new Object[][] { { "Ann" } });
		Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
		FakeContacts.cursor = names;
	}

	/** An incoming SMS as the radio delivers it: one 3GPP SMS-DELIVER PDU in UCS-2. */
	static Intent sms(String from, String text) throws Exception {
		// Builds the PDU octet by octet: an empty service-centre address, the SMS-DELIVER first
		// octet, the sender as an international number, then the protocol, UCS-2 coding, a fixed
		// seven-octet timestamp, the body length and the UTF-16BE body.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04 });
		// Digits go in swapped pairs, padded with F when their count is odd; "+15550001" has eight
		// digits, so it gets no pad, and the pair 15 is written as 0x51.
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		// The address length counts digits, not octets: 8 for "+15550001".
		pdu.write(from.length() - 1);
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00 });
		byte[] body = text.getBytes("UTF-16BE");
		// The user-data length is the UTF-16BE byte count, and write(int) keeps only its low eight
		// bits.
		pdu.write(body.length);
		pdu.write(body);
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	void deliver(Intent sms) {
		Robolectric.buildService(SOSListenService.class).create().startCommand(0, 1);
		app.sendBroadcast(sms);
		Tracks.idle();
	}

	@Test
	public void sosSmsEndsInNotificationWithSoundVibrationAndSpokenSos() throws Exception {
		deliver(sms("+15550001", "[SOS GEO:52.500000:13.400000] I need help!"));
		Notification n = shadowOf(notifications).getNotification(0);
		String title = n.extras.getString(Notification.EXTRA_TITLE);
		// The title joins the coordinates with a semicolon, and the text keeps the space after the
		// closing bracket, hence the two spaces after "Ann:".
		assertTrue(title, title.startsWith("SOS ") && title.endsWith(" 52.500000;13.400000"));
		assertEquals("Ann:  I need help!", n.extras.getString(Notification.EXTRA_TEXT));
		// The map link labels the point "SOS:Ann +15550001", with the colon and plus
		// percent-encoded.
		assertEquals("geo:52.500000,13.400000?q=SOS%3AAnn %2B15550001@52.500000,13.400000",
				shadowOf(n.contentIntent).getSavedIntent().getData().toString());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.sos));
		assertArrayEquals(VibateServiceProcessor.SignalPattern.sos, n.vibrate);

		// Other services are started too, so the queue is drained until the intent with the SOS
		// action turns up.
		Intent speak = shadowOf(app).getNextStartedService();
		while (speak != null && !SOSPlayTTSService.sosAction.equals(speak.getAction()))
			speak = shadowOf(app).getNextStartedService();
		assertEquals(SOSPlayTTSService.class.getName(), speak.getComponent().getClassName());
		Robolectric.buildService(SOSPlayTTSService.class, speak).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Tracks.waitFor(() -> shadowOf(tts).getSpokenTextList().contains("SOS"));
	}

	@Test
	public void withTheAppVoiceTheNotificationFollowsTheSound() throws Exception {
		// With the app voice on and the beep off, the notification waits for the voice sound; the
		// loop moves the clock in 100 ms steps, at most 5 s, until it appears.
		Setting.sp_use_appvoice.write(true);
		Setting.sos_sms_beep.write(false);
		deliver(sms("+15550001", "[SOS GEO:1.000000:2.000000] capsized"));
		assertNull("the notification waits for the sound", shadowOf(notifications).getNotification(0));
		for (int i = 0; i < 50 && shadowOf(notifications).getNotification(0) == null; i++)
			Tracks.advance(100);
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Ann:  capsized", n.extras.getString(Notification.EXTRA_TEXT));
		assertNull(n.sound);
		// No sound of its own, only the default-sound flag.
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
	}

	@Test
	public void withVoiceOffOnlyTheNotificationAlerts() throws Exception {
		Setting.sos_sms_voice.write(false);
		// Clears earlier starts so the loop below sees only what this delivery started.
		shadowOf(app).clearStartedServices();
		deliver(sms("+15550001", "[SOS GEO:1.000000:2.000000] capsized"));
		assertEquals("Ann:  capsized", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
			assertFalse(SOSPlayTTSService.sosAction.equals(started.getAction()));
	}

	@Test
	public void eachSpokenSosReleasesItsOwnEngine() throws Exception {
		ServiceController<SOSPlayTTSService> service = Robolectric.buildService(SOSPlayTTSService.class,
				new Intent(SOSPlayTTSService.sosAction)).create().startCommand(0, 1);
		// Each start command makes its own engine; initialising the first must shut that one down
		// and leave the second running until its own init.
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		service.startCommand(0, 2);
		TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Tracks.waitFor(() -> shadowOf(first).isShutdown());
		assertFalse(shadowOf(second).isShutdown());
		shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Tracks.waitFor(() -> shadowOf(second).isShutdown());
	}

	@Test
	public void aSecondStartKeepsOneWakeLockThatDestroyReleases() {
		ServiceController<SOSListenService> service = Robolectric.buildService(SOSListenService.class).create().startCommand(0, 1);
		// The lock taken on the first start; after a second start and destroy it must not be held.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2).destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void otherMessagesOrListeningOffChangeNothing() throws Exception {
		deliver(sms("+15550001", "see you at the beach"));
		assertNull(shadowOf(notifications).getNotification(0));
		// deliver still starts the service, so the SOS message reaches it and it must stay silent.
		Setting.sos_wait_sms.write(false);
		deliver(sms("+15550001", "[SOS GEO:52.500000:13.400000] I need help!"));
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void bootStartsTheListenerOnlyWhenSosWaitIsOn() {
		shadowOf(app).clearStartedServices();
		// With sos_wait_sms left at its default the boot broadcast starts the listener.
		new BootListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SOSListenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Setting.sos_wait_sms.write(false);
		new BootListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
