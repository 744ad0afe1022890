package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.LorroRen;
import com.lorroren.cfg.Setting;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.LocationData;
import com.lorroren.location.stats.TrackInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * On close, the track's figures and the settings it ran with as one JSON object.
 */
public class JSONInfoWriter extends TrackWriter {

	private final TrackInfo info;

	public JSONInfoWriter(TrackFilesCfg cfg, TrackInfo info, Bundle settings) throws IOException {
		super(cfg, TrackFileType.info, settings);
		this.info = info;
	}

	@Override
	protected void writeLocation(LocationData location) {
	}

	@Override
	public void close() throws IOException {
		JSONObject values = new JSONObject();
		try {
			for (Setting<?> s : Setting.values()) {
				// the upload credentials stay out of a file that is shared
				if (s.name().startsWith("gp3s_"))
					continue;
				Object value = s.read(settings, LorroRen.getAppContext());
				values.put(s.name(), value instanceof Enum ? ((Enum<?>) value).name() : value);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		writer.write("{\"info\":" + info.toJSON() + "," + line_separator + "\"settings\":" + values + "}");
		super.close();
	}
}
