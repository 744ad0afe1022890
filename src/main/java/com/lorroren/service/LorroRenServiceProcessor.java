/*
 * Base for service-owned handlers: construction registers it as a listener, and every callback is
 * empty so subclasses override only what they need.
 */
package com.lorroren.service;

import android.os.Bundle;

import com.lorroren.location.stats.TrackInfo;

public class LorroRenServiceProcessor implements LorroRenServiceListener {

    protected LorroRenService service;

    /**
     * Returned by hashCode; equals stays identity, so equal numbers never merge processors in maps
     * or sets.
     */
    private final int hashCode;

    public LorroRenServiceProcessor(LorroRenService service, int hashCode) {

        this.service = service;
        this.hashCode = hashCode;

        this.service.addListener(this);
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public void onStartTrack(TrackInfo info, Bundle settings) {

    }

    @Override
    public void onStartSignal(TrackInfo info, Bundle settings) {

    }

    @Override
    public void onStartSignalChange(TrackInfo info, Bundle settings) {

    }

    @Override
    public void onTrackChange(TrackInfo info, Bundle settings) {

    }

    @Override
    public void onTrackStop(TrackInfo info, Bundle settings) {

    }
}
