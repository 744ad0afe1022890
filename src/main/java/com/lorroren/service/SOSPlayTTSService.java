/*
 * For each start intent whose action is sosAction, speaks the SOS message through a
 * TTSProcessingThread on the music stream. When that speech finishes, it stops the thread, shuts
 * the engine down and stops itself for that start id. Null intents and other actions do nothing.
 */
package com.lorroren.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.lorroren.cfg.Setting;
import com.lorroren.service.processors.TTSServiceProcessor;
import com.lorroren.signal.TTSProcessingThread;

public class SOSPlayTTSService extends Service {

    public static final String sosAction = "playSOS";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {

            String action = intent.getAction();

            if (sosAction.equals(action)) {

                AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                final TTSProcessingThread thread = new TTSProcessingThread("SOSTTSThread", am, AudioManager.STREAM_MUSIC);
                final Context service = this;
                // Each intent has its own engine, so one speech's end never shuts down another's.
                final TextToSpeech[] textToSpeech = new TextToSpeech[1];
                // A one-element array holds the engine because the init listener must refer to the
                // engine its own constructor call creates.
                textToSpeech[0] = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            thread.setTextToSpeech(textToSpeech[0]);
                        }
                        // The speech is posted even when initialisation fails; the engine is then
                        // not handed to the thread.
                        thread.post(new TTSServiceProcessor.SpeechSignal(thread, service, Setting.settings2Bundle(), TTSServiceProcessor.sp_sos, true) {

                            @Override
                            protected void setFinished(long moment) {
                                super.setFinished(moment);
                                thread.stopLooper();
                                textToSpeech[0].shutdown();
                                // stopSelf with this start id stops the service only if no later
                                // start has arrived, so overlapping SOS requests still finish.
                                stopSelf(startId);
                            }
                        });
                    }
                });
            }
        }

        // START_NOT_STICKY means the service is not recreated after being killed.
        return Service.START_NOT_STICKY;
    }
}
