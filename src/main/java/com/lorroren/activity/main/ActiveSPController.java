/*
 * The active screen for the countdown layout. time2Start is the stored start moment minus now,
 * recomputed at construction and on each refresher tick. The volume-up key moves the start to the
 * nearest sync moment and tells the service.
 */
package com.lorroren.activity.main;

import android.os.Bundle;
import android.view.KeyEvent;

import com.lorroren.cfg.Setting;

import java.util.TreeSet;

/**
 * Controller of the start countdown while the track already runs.
 */
public class ActiveSPController extends ActiveController {

	public ActiveSPController(LorroRenActivity activity, Bundle settings) {
		super(activity, ScreenLayout.sp_active, settings);
		updateTime2Start();
	}

	@Override
	protected boolean keepScreenOn() {
		return Setting.sp_screen_on.read(settings);
	}

	private void updateTime2Start() {
		// Once the start moment has passed, the value stays at zero.
		data.setTime2Start(Math.max(0, Setting.state_start_opened.read(settings) - System.currentTimeMillis()));
	}

	@Override
	protected void refresh() {
		updateTime2Start();
		render();
	}

	/**
	 * VOLUME_UP moves the start to now plus the start flag nearest to the time left.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
			return false;
		long now = System.currentTimeMillis();
		long left = Setting.state_start_opened.read(settings) - now;
		TreeSet<Long> moments = Setting.readSyncMoments(settings);
		Long below = moments.floor(left);
		Long above = moments.ceiling(left);
		// A tie goes to the lower moment. For example, with moments 60000 and 120000 and 95000 ms
		// left, the distances are 35000 and 25000, so 120000 is chosen. With an empty set, nearest
		// is null.
		Long nearest = below == null ? above : above == null || left - below <= above - left ? below : above;
		if (nearest != null) {
			long startOpened = now + nearest;
			// The new start goes to the stored settings, to this screen's bundle, and to a bundle
			// sent to the service.
			Setting.state_start_opened.write(startOpened);
			Setting.state_start_opened.write(settings, startOpened);
			Bundle update = new Bundle();
			Setting.state_start_opened.write(update, startOpened);
			activity.getServiceInterface().updateStartSignal(update);
			refresh();
		}
		// The key counts as handled even when no sync moment exists.
		return true;
	}
}
