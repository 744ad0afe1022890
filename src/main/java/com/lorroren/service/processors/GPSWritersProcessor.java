/*
 * Writes a track's data to files while GPS is enabled: a report always, plus a track in the chosen
 * GPSFormat and raw NMEA sentences when those are enabled. onStartTrack builds and opens the
 * writer list and registers for NMEA. onTrackChange hands each location to every writer, and NMEA
 * callbacks go to the NMEA writer. onTrackStop closes everything, deletes the files when the track
 * stats are not actual, unregisters the NMEA listener and clears both fields.
 */
package com.lorroren.service.processors;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorroren.cfg.Setting;
import com.lorroren.io.GPSFormat;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.io.writer.NMEAWriter;
import com.lorroren.io.writer.ReportWriter;
import com.lorroren.io.writer.TrackOutput;
import com.lorroren.location.LocationData;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceProcessor;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class GPSWritersProcessor extends LorroRenServiceProcessor implements GpsStatus.NmeaListener {
	/**
	 * Read from NMEA callbacks; it is cleared at start and at stop so that late sentences are
	 * dropped.
	 */
	private volatile NMEAWriter nmeaWriter;
	private List<TrackOutput<?>> writers;
	
	public GPSWritersProcessor(LorroRenService service, int hashCode) {
		super(service, hashCode);
	}

	@Override
	public void onStartTrack(TrackInfo track, Bundle cfg) {
		boolean use_gps = Setting.gps_enabled.read(cfg, service);
		nmeaWriter = null;
		if (use_gps) {
			Long started = Setting.state_launched.read(cfg, service);
			String folder = Setting.gps_files_folder.read(cfg, service);
			writers = new LinkedList<TrackOutput<?>>();
			try {
				TrackFilesCfg fcfg = new TrackFilesCfg(folder, started);
				
				writers.add(new ReportWriter(fcfg, track, cfg, service));

				if (Setting.gps_record_tracks.read(cfg, service)) {
					GPSFormat fmt = Setting.gps_track_format.read(cfg, service);
					writers.add(fmt.createOutput(fcfg, cfg));
				}
				if (Setting.gps_record_nmea.read(cfg, service)) {
					writers.add(this.nmeaWriter = new NMEAWriter(fcfg, track, cfg));
				}

				for (TrackOutput<?> w : writers) {
					w.open();
				}
				
				if (this.nmeaWriter != null) {
					LocationManager manager = (LocationManager) service
							.getSystemService(Context.LOCATION_SERVICE);
					// The listener registered here must be the same one onTrackStop removes, so
					// both places branch on the same API level; older versions take this object as
					// a GpsStatus.NmeaListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						manager.addNmeaListener(nmeaMessageListener, new Handler(Looper.getMainLooper()));
					} else {
						manager.addNmeaListener(this);
					}
				}
			} catch (IOException e) {
				// Any failure to create or open a writer aborts the start as an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onTrackChange(final TrackInfo track, Bundle cfg) {
		LocationData ld = track.getLocationData();
		for (TrackOutput<?> writer : writers) {
			try {
				// Write errors are ignored, so one failing writer doesn't stop the others or the
				// track.
				writer.write(ld);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Android 24 and later deliver NMEA sentences only to this listener type.
	 */
	private final OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
		@Override
		public void onNmeaMessage(String message, long timestamp) {
			onNmeaReceived(timestamp, message);
		}
	};

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		try {
			// Copied to a local so that a stop clearing the field between the check and the write
			// can't cause a null dereference.
			NMEAWriter w = nmeaWriter;
			if (w != null) {
				w.write(nmea);
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void onTrackStop(TrackInfo track, Bundle cfg) {
		try {
			if (writers != null) {
				// A writer that fails to close doesn't keep the others open; the first failure is
				// thrown once all are done.
				IOException failed = null;
				for (TrackOutput<?> w : writers) {
					try {
						w.close();
					} catch (IOException e) {
						if (failed == null) failed = e;
					}
					// Files of a track whose stats are not actual are removed right after each
					// writer closes.
					if (!track.getStats().isActual()) {
						for (String fn : w.getFileNames()) {
							new File(fn).delete();
						}
					}
				}
				if (nmeaWriter != null) {
					LocationManager manager = (LocationManager) service
							.getSystemService(Context.LOCATION_SERVICE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						manager.removeNmeaListener(nmeaMessageListener);
					} else {
						manager.removeNmeaListener(this);
					}
				}
				if (failed != null) throw failed;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Cleared even when closing fails, so a later stop or NMEA callback finds nothing to
			// use.
			nmeaWriter = null;
			writers = null;
		}
	}
}
