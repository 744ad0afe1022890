/*
 * Keeps a sliding window of GPS fixes fed through onLocationChanged, with a running distance and
 * GPS-speed average, and ranks windows into a bounded list of best sections. While the subclass's
 * isEnoughLength holds, the window's average speed is computed, getInsertIndex asks the subclass's
 * isBestSector where it ranks, and the oldest fix is dropped with its leg and speed taken back out
 * of the totals. Subclasses write extra state after this class's fields and read it after
 * super(in).
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.cfg.SpeedUnit;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationDataListener;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.condition.LocationCondition;
import com.lorroren.location.source.LocationSource;

import java.math.BigDecimal;
import java.util.LinkedList;

public abstract class TrackBestSections implements LocationDataListener, Parcelable {
    /**
     * Fixes of the current window, oldest first: added at the end, removed from the front.
     */
    private volatile LinkedList<LocationGPS> currentLocations = new LinkedList<LocationGPS>();
    /**
     * Best sections in the order getInsertIndex places them, best first, trimmed to
     * maxBestSections after each insertion.
     */
    protected volatile LinkedList<TrackSection> bestSections = new LinkedList<TrackSection>();
    protected static BigDecimal _0 = new BigDecimal("0.0");
    /**
     * Sum of the legs added with each new fix, less the legs dropped from the window's front.
     */
    protected volatile BigDecimal currentDistance = _0;
    /**
     * Running average of the GPS speeds of window fixes that report one; currentGPSSpeedsAmount
     * counts those fixes and is passed to SpeedUnit.avgGPSSpeed on every update.
     */
    protected volatile BigDecimal currentAvgGPSspeed = _0;
    protected volatile int currentGPSSpeedsAmount;
    protected volatile int maxBestSections;

    public TrackBestSections(int maxBestSections) {
        this.maxBestSections = maxBestSections;
    }

    public TrackBestSections() {
        this(5);
    }

    protected TrackBestSections(Parcel in) {
        // Reads in the same order writeToParcel writes; changing one side alone corrupts restored
        // state.
        maxBestSections = in.readInt();
        bestSections.addAll(in.createTypedArrayList(TrackSection.CREATOR));
        currentLocations.addAll(in.createTypedArrayList(LocationGPS.CREATOR));
        currentDistance = (BigDecimal) in.readSerializable();
        currentAvgGPSspeed = (BigDecimal) in.readSerializable();
        currentGPSSpeedsAmount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxBestSections);
        dest.writeTypedArray(bestSections.toArray(new TrackSection[0]), flags);
        dest.writeTypedArray(currentLocations.toArray(new LocationGPS[0]), flags);
        dest.writeSerializable(currentDistance);
        dest.writeSerializable(currentAvgGPSspeed);
        dest.writeInt(currentGPSSpeedsAmount);
    }

    @Override
    public void onLocationChanged(LocationData data) {
        LocationGPS curLocation = data.getLocation();
        // Only fixes for which AccuracyLevel.good.isBetterThanIn returns false are used; others
        // leave the window untouched.
        if (!AccuracyLevel.good.isBetterThanIn(curLocation)) {
            // The first fix opens the window with zero distance and seeds the average with its own
            // speed, if any; the section loop is skipped.
            if (currentLocations.size() == 0) {
                addLocation(curLocation);
                if (curLocation.hasSpeed()) {
                    currentAvgGPSspeed = curLocation.getSpeed();
                    currentGPSSpeedsAmount++;
                }
            } else {
                // The leg is measured to the previous good-accuracy fix held by data, and skipped
                // when the distance source cannot supply it or returns null.
                LocationGPS previousLocation = data.getPrevious(AccuracyLevel.good);
                if (LocationSource.distance.present(curLocation, previousLocation)) {
                    BigDecimal delta = LocationSource.distance.get(curLocation, previousLocation);
                    if (delta != null) {
                        currentDistance = currentDistance.add(delta);
                    }
                }
                if (curLocation.hasSpeed()) {
                    // The average is updated at the current count before the count is incremented;
                    // the false call below takes a speed out the same way.
                    currentAvgGPSspeed = SpeedUnit.avgGPSSpeed(currentAvgGPSspeed, currentGPSSpeedsAmount, curLocation.getSpeed(), true);
                    currentGPSSpeedsAmount++;
                }
                addLocation(curLocation);

                // Each pass records one candidate and drops the oldest fix, so one new fix can
                // yield several candidates.
                while (isEnoughLength()) {
                    long started = currentLocations.getFirst().getTime();
                    long ended = currentLocations.getLast().getTime();
                    long duration = ended - started;
                    BigDecimal newAvgSpeed;
                    // Fixes sharing one timestamp give an average of zero rather than a speed from
                    // a zero duration.
                    if (duration == 0L) {
                        newAvgSpeed = _0;
                    } else {
                        newAvgSpeed = SpeedUnit.avgSpeed(currentDistance, duration);
                    }
                    BigDecimal newGPSavgSpeed = currentAvgGPSspeed;
                    int bestIndex = getInsertIndex(newAvgSpeed, newGPSavgSpeed);
                    // Negative when the candidate ranks below every kept section with no room
                    // left, or does not qualify at all.
                    if (bestIndex >= 0) {
                        TrackSection section = new TrackSection(started, ended, duration, currentDistance, newAvgSpeed, newGPSavgSpeed);
                        bestSections.add(bestIndex, section);
                        while (bestSections.size() > maxBestSections)
                            bestSections.removeLast();
                    }
                    // The removed fix's leg to the new first fix leaves the distance; an emptied
                    // window resets all totals to zero.
                    LocationGPS removed = removeFirstLocation();
                    if (!currentLocations.isEmpty()) {
                        LocationGPS firstLocation = currentLocations.getFirst();
                        if (LocationSource.distance.present(firstLocation, removed)) {
                            BigDecimal delta = LocationSource.distance.get(firstLocation, removed);
                            if (delta != null) {
                                currentDistance = currentDistance.subtract(delta);
                            }
                        }
                        if (removed.hasSpeed()) {
                            currentAvgGPSspeed = SpeedUnit.avgGPSSpeed(currentAvgGPSspeed, currentGPSSpeedsAmount, removed.getSpeed(), false);
                            currentGPSSpeedsAmount--;
                        }
                    } else {
                        currentDistance = _0;
                        currentAvgGPSspeed = _0;
                        currentGPSSpeedsAmount = 0;
                    }
                }
            }
        }
    }

    protected void addLocation(LocationGPS location) {
        currentLocations.add(location);
    }

    protected LocationGPS removeFirstLocation() {
        return currentLocations.removeFirst();
    }

    protected LocationGPS getFirstLocation() {
        return currentLocations.getFirst();
    }

    /**
     * Returns the oldest fix the condition accepts, or null; the condition always gets null as its
     * second argument.
     */
    protected LocationGPS getFirstLocation(LocationCondition condition) {
        for (LocationGPS location : currentLocations) {
            if (condition.isSatisfied(location, null)) {
                return location;
            }
        }
        return null;
    }

    protected LocationGPS getLastLocation() {
        return currentLocations.getLast();
    }

    protected LocationGPS getLastLocation(LocationCondition condition) {
        // Scans newest first, so the most recent match wins.
        for (int i = currentLocations.size() - 1; i >= 0; i--) {
            if (condition.isSatisfied(currentLocations.get(i), null)) {
                return currentLocations.get(i);
            }
        }
        return null;
    }

    protected LocationGPS getLocation(int index) {
        return currentLocations.get(index);
    }

    protected boolean isLocationsAbsent() {
        return currentLocations.isEmpty();
    }

    protected int getLocationsAmount() {
        return currentLocations.size();
    }

    protected abstract boolean isEnoughLength();

    /**
     * @param newAvgSpeed      average speed in new section
     * @param newAvgGPSSpeed   GPS average speed in new section
     * @param oldBestSection   section to compare with
     * @return returns true if new section is better than current
     */
    protected abstract boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newAvgGPSSpeed, TrackSection oldBestSection);

    /**
     * With kept speeds [30, 20, 10], room for five and isBestAvgSpeed as the rule, a candidate at
     * 25 beats 10, and the scan stops at 20, giving index 1; a candidate at 5 is appended at index
     * 3.
     */
    protected final int getInsertIndex(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed) {
        int index;
        int curBestSize = bestSections.size();
        if (curBestSize == 0) {
            // The null rival asks whether the candidate qualifies on its own.
            return isBestSector(newAvgSpeed, newGPSavgSpeed, null) ? 0 : -1;
        }
        // If it cannot beat the worst entry, it can beat none. It is appended only while the list
        // still has room and it would qualify on its own, as in an empty list.
        if (isBestSector(newAvgSpeed, newGPSavgSpeed, bestSections.getLast())) {
            index = 0;
            for (TrackSection oldBestSection : bestSections) {
                if (isBestSector(newAvgSpeed, newGPSavgSpeed, oldBestSection)) return index;
                index++;
            }
            return -1;
        }
        return curBestSize < maxBestSections && isBestSector(newAvgSpeed, newGPSavgSpeed, null) ? curBestSize : -1;
    }

    protected boolean isBestAvgSpeed(BigDecimal newAvgSpeed, TrackSection oldBestSection) {
        // A null rival always loses; the strict comparison keeps an equal speed from displacing a
        // kept section.
        return oldBestSection == null || newAvgSpeed.compareTo(oldBestSection.avgSpeed) > 0;
    }

    protected boolean isBestAvgGPSSpeed(BigDecimal newAvgGPSSpeed, TrackSection oldBestSection) {
        return oldBestSection == null || newAvgGPSSpeed.compareTo(oldBestSection.avgGPSSpeed) > 0;
    }

    public String toJSON() {
        // Joins each section's toJSON output, best first, with commas between elements; an empty
        // list gives [].
        String json = "[";
        for (TrackSection section : bestSections) {
            json += json.endsWith("[") ? section.toJSON() : "," + section.toJSON();
        }
        return json + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
