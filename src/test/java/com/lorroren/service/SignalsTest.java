/*
 * Runs LorroRenService with the start a few seconds ahead and checks the spoken countdown. It then
 * tests pieces of the signal machinery on their own: where StartSignalsHelper's schedule ends,
 * which word records SpeechHelper picks for a number and noun, and how VoiceSignal joins recorded
 * word sounds from the raw en_records resource.
 */
package com.lorroren.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.lorroren.R;
import com.lorroren.Tracks;
import com.lorroren.cfg.Setting;
import com.lorroren.service.processors.VoiceServiceProcessor;
import com.lorroren.signal.SheduledSignal;
import com.lorroren.signal.Signal;
import com.lorroren.signal.StartSignalsHelper;
import com.lorroren.speech.SpeechHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start countdown's spoken signals and the app voice's sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalsTest {

	@Test
	public void countdownSpeaksTheSecondsAndStartInEnglish() throws Exception {
		Tracks.home();
		Setting.gps_enabled.write(false);
		Setting.sp_enabled.write(true);
		long now = System.currentTimeMillis();
		// The start lies 5600 ms ahead, so moving the clock 6000 ms carries the countdown past
		// three, two, one and the start.
		Setting.state_start_opened.write(now + 5600);
		LorroRenService service = Robolectric.buildService(LorroRenService.class).create().get();
		Tracks track = new Tracks();
		track.start(service, now);
		// the host's engine reports ready as Android's does
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Tracks.advance(6000);
		Tracks.await(track.startSignal);
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertTrue(spoken.toString(), spoken.containsAll(Arrays.asList("three", "two", "one", "start")));
		track.stop(service);
	}

	@Test
	public void aSpeechEngineReadyOnlyAfterTheStopIsNoFault() throws Exception {
		Tracks.home();
		Setting.gps_enabled.write(false);
		long now = System.currentTimeMillis();
		Setting.state_start_opened.write(now + 60000);
		LorroRenService service = Robolectric.buildService(LorroRenService.class).create().get();
		Tracks track = new Tracks();
		track.start(service, now);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Stops before the engine reports ready; the test passes when the late onInit throws
		// nothing.
		track.stop(service);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/**
	 * A signal that only records the time it is scheduled for, so the helper's timing can be
	 * checked alone.
	 */
	static class Mark extends Signal implements SheduledSignal {
		long at;

		@Override
		protected void produce() {
		}

		@Override
		public void setScheduled(long tms) {
			at = tms;
		}

		@Override
		public long getScheduled() {
			return at;
		}
	}

	@Test
	public void countdownHasMoreSignalsUntilTheLastHasPassed() {
		long now = System.currentTimeMillis();
		Setting.state_start_opened.write(now + 5000);
		// The factory ignores delay, interval and advance; a minute before the start at now + 5000
		// signals remain, a minute after it none do.
		StartSignalsHelper<Mark> signals = new StartSignalsHelper<Mark>(null, Setting.settings2Bundle(), RuntimeEnvironment.getApplication(),
				Setting.sp_voice_advance, (StartSignalsHelper.SignalsFactory<Mark>) (delay, interval, advance) -> new Mark());
		assertTrue(signals.hasMoreSignals(now - 60000));
		assertFalse(signals.hasMoreSignals(now + 60000));
	}

	@Test
	public void wholeThousandsLeaveNoZeroToSay() {
		SpeechHelper helper = new SpeechHelper(Arrays.asList("number1000_wf_ap", "number1000_wp_ap", "number1000_ws_ap",
				"number2_mf", "number2_wf", "minute_mf", "minute_mp", "minute_ms"));
		// 2000 gives the word for 2 and a thousand form, and no record for the zero remainder.
		assertEquals(Arrays.asList("number2_wf", "number1000_wf_ap"), helper.getNounAmount(2000, "minute"));
	}

	@Test
	public void appVoiceJoinsTheRecordsOfEachWord() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		VoiceServiceProcessor.VoiceProcessingThread thread = new VoiceServiceProcessor.VoiceProcessingThread("voice", am);
		byte[] sound = new VoiceServiceProcessor.VoiceSignal(thread, context, Setting.settings2Bundle(),
				Arrays.asList("number5_ap", "minute_ap"), false).getReccord();
		// Ends the processing thread once the record is built.
		thread.stopLooper();
		byte[] raw;
		try (InputStream in = context.getResources().openRawResource(R.raw.en_records)) {
			raw = in.readAllBytes();
		}
		// en_records: number words at 0 ms, nouns at 150 ms, 150 ms each, 32 bytes a millisecond
		assertEquals(2 * 150 * 32, sound.length);
		assertArrayEquals(Arrays.copyOfRange(raw, 0, 4800), Arrays.copyOfRange(sound, 0, 4800));
		assertArrayEquals(Arrays.copyOfRange(raw, 4800, 9600), Arrays.copyOfRange(sound, 4800, 9600));
	}
}
