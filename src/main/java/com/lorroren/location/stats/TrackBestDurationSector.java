/*
 * Base for sectors bounded by time. isEnoughLength checks that the span from the first to the last
 * location time reaches minDelay, and isBestSector accepts only windows that would fall short of
 * it without their first location. minDelay is parcelled after the parent's state.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public abstract class TrackBestDurationSector extends TrackBestSections implements Parcelable {
    /**
     * Minimum span in milliseconds between the first and last location times.
     */
    private final long minDelay;

    TrackBestDurationSector(long duration_ms) {
        minDelay = duration_ms;
    }

    protected TrackBestDurationSector(Parcel in) {
        super(in);

        minDelay = in.readLong();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(minDelay);
    }


    @Override
    protected boolean isEnoughLength() {
        boolean result = false;
        if (!isLocationsAbsent()) {
            long firstTime = getFirstLocation().getTime();
            long lastTime = getLastLocation().getTime();
            // Inclusive: minDelay 10000 with times 1000 and 11000 gives 10000, which passes.
            if (lastTime - firstTime >= minDelay)
                result = true;
        }

        return result;
    }

    // The sector is minimal: without its first location it would last less than minDelay
    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        boolean result = false;
        if (getLocationsAmount() >= 2) {
            // The second location's time is where the window would start if the first were
            // dropped. Example: minDelay 10000, second at 2000, last at 11500 gives 9500, so the
            // window is minimal.
            long firstTime = getLocation(1).getTime();
            long lastTime = getLastLocation().getTime();
            result = lastTime - firstTime < minDelay;
        }
        return result;
    }


}
