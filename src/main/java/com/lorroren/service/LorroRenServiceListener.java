/*
 * Callbacks across a track's life, from start through signal, updates and stop, each with current
 * TrackInfo and settings.
 */
package com.lorroren.service;

import android.os.Bundle;

import com.lorroren.location.stats.TrackInfo;

public interface LorroRenServiceListener {

    public void onStartTrack(TrackInfo info, Bundle settings);

    public void onStartSignal(TrackInfo info, Bundle settings);

    public void onStartSignalChange(TrackInfo info, Bundle settings);

    public void onTrackChange(TrackInfo info, Bundle settings);

    public void onTrackStop(TrackInfo info, Bundle settings);

}
