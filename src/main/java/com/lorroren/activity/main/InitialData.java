/*
 * Holds the values shown on the initial screens as ready-formatted strings, together with
 * localized titles, and hands them to the page script through JavascriptInterface getters. The
 * numeric setters convert raw values through the current speed or distance unit, or through a
 * decimal pattern, at the moment they are set. Most getters therefore just return stored strings,
 * while getTime and getTime2Start format on each call. The unit setters must run before the value
 * setters because formatting uses the stored unit, and the constructor keeps that order.
 */
package com.lorroren.activity.main;

import android.webkit.JavascriptInterface;

import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.cfg.DistanceUnit;
import com.lorroren.cfg.SpeedUnit;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the instant version of the sensor data for rendering in GUI
 * 
 * 
 */
public class InitialData {
    /**
     * Shared by every instance; getTime formats the device clock with it on each call.
     */
    protected static final DateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
    public final static DecimalFormat momentformat = new DecimalFormat("00");
    protected final static DecimalFormat directionformat = new DecimalFormat("0.0");

    protected String speed;
    protected SpeedUnit speedUnit;
    protected String speedUom;
    protected String avgSpeed;
    protected String maxSpeed;
    protected String distance;
    protected DistanceUnit distanceUnit;
    protected String distanceUom;
    protected String direction;
    protected String trackTime;
    /**
     * Countdown length in milliseconds, turned into text by getTime2Start.
     */
    protected long time2Start;

    /**
     * Titles are looked up once, when the object is built.
     */
    protected String timeTitle = LorroRen.getLocalString(R.string.display_time);
    protected String time2StartTitle = LorroRen.getLocalString(R.string.display_time2start);

    protected String speedTitle = LorroRen.getLocalString(R.string.display_speed);
    protected String gpsSpeedTitle = LorroRen.getLocalString(R.string.display_gps_speed);

    protected String startTitle = LorroRen.getLocalString(R.string.display_start);
    protected String stopTitle = LorroRen.getLocalString(R.string.display_stop);

    protected String avgSpeedTitle = LorroRen.getLocalString(R.string.display_avg);
    protected String maxSpeedTitle = LorroRen.getLocalString(R.string.display_max);
    protected String distanceTitle = LorroRen.getLocalString(R.string.display_distance);
    protected String locationTitle = LorroRen.getLocalString(R.string.display_location);
    protected String latitude;
    protected String longitude;
    protected String latitudeTitle = LorroRen.getLocalString(R.string.display_latitude);
    protected String longitudeTitle = LorroRen.getLocalString(R.string.display_longitude);

    protected String directionTitle = LorroRen.getLocalString(R.string.display_direction);
    protected String gpsDirectionTitle = LorroRen.getLocalString(R.string.display_gps_direction);
    protected String directionNote = LorroRen.getLocalString(R.string.display_direction_note);

    protected boolean doppler;

    /**
     * Built per instance from localized pattern strings in the resources.
     */
    protected final DecimalFormat latitudeformat = new DecimalFormat(LorroRen.getLocalString(R.string.latitude_pattern));
    protected final DecimalFormat longitudeformat = new DecimalFormat(
            LorroRen.getLocalString(R.string.longitude_pattern));

    public InitialData(SpeedUnit unit, DistanceUnit dunit, boolean doppler) {
        // Units are set before the zero values below because setSpeed, setDistance and the other
        // value setters format through speedUnit and distanceUnit, which would throw on null. The
        // zeros leave every value field non-null. trackTime has no setter here and keeps this
        // text.
        trackTime = "00:00:00";
        setSpeedUnit(unit);
        setDistanceUnit(dunit);
        setDoppler(doppler);
        setSpeed(0);
        setAvgSpeed(0);
        setMaxSpeed(0);
        setLatitude(0);
        setLongitude(0);
        setDistance(0);
        setDirection(0);
    }

    public boolean isDoppler() {
        return doppler;
    }

    public void setDoppler(boolean doppler) {
        this.doppler = doppler;
    }

    @JavascriptInterface
    public boolean isPro() {
        return LorroRen.isPro();
    }

    @JavascriptInterface
    public String getTimeTitle() {
        return timeTitle;
    }

    @JavascriptInterface
    public String getTime() {
        return timeformat.format(new Date());
    }

    @JavascriptInterface
    public String getTime2StartTitle() {
        return time2StartTitle;
    }

    /**
     * Returns the time to start as minutes and seconds (mm:ss)
     */
    @JavascriptInterface
    public String getTime2Start() {
        // Shows only minutes and seconds, each as two digits: 125000 ms gives 2 and 5, so "02:05".
        // Hours are dropped by the modulo, so 3725000 ms also shows "02:05".
        return momentformat.format((time2Start / (60 * 1000)) % 60) + ":" + momentformat.format((time2Start / 1000) % 60);
    }

    @JavascriptInterface
    public String getGPSSpeedTitle() {
        return gpsSpeedTitle;
    }

    @JavascriptInterface
    public String getSpeedTitle() {
        // This and getDirectionTitle switch on the doppler flag, so after setDoppler the page gets
        // the other title on its next read.
        return doppler ? gpsSpeedTitle : speedTitle;
    }

    @JavascriptInterface
    public String getAvgSpeedTitle() {
        return avgSpeedTitle;
    }

    @JavascriptInterface
    public String getMaxSpeedTitle() {
        return maxSpeedTitle;
    }

    @JavascriptInterface
    public String getDistanceTitle() {
        return distanceTitle;
    }

    @JavascriptInterface
    public String getLatitudeTitle() {
        return latitudeTitle;
    }

    @JavascriptInterface
    public String getLongitudeTitle() {
        return longitudeTitle;
    }

    @JavascriptInterface
    public String getLatitude() {
        return latitude;
    }

    @JavascriptInterface
    public String getLongitude() {
        return longitude;
    }

    @JavascriptInterface
    public String getLocationTitle() {
        return locationTitle;
    }

    @JavascriptInterface
    public String getDirectionTitle() {
        return doppler ? gpsDirectionTitle : directionTitle;
    }

    @JavascriptInterface
    public String getDirectionNote() {
        return directionNote;
    }

    @JavascriptInterface
    public String getStartTitle() {
        return startTitle;
    }

    @JavascriptInterface
    public String getSpeed() {
        return speed;
    }

    @JavascriptInterface
    public String getAvgSpeed() {
        return avgSpeed;
    }

    @JavascriptInterface
    public String getMaxSpeed() {
        return maxSpeed;
    }

    @JavascriptInterface
    public String getSpeedUom() {
        return speedUom;
    }

    @JavascriptInterface
    public String getDistance() {
        return distance;
    }

    @JavascriptInterface
    public String getDirection() {
        return direction;
    }

    @JavascriptInterface
    public String getDistanceUom() {
        return distanceUom;
    }

    @JavascriptInterface
    public String getTrackTime() {
        return trackTime;
    }

    @JavascriptInterface
    public String getStopTitle() {
        return stopTitle;
    }

    // Logic
    public void setTime2Start(long time2Start) {
        this.time2Start = time2Start;
    }

    public void setSpeed(float speed) {
        // NaN or infinite input is ignored, and the previously formatted speed stays.
        if (!Float.isNaN(speed) && !Float.isInfinite(speed))
            this.speed = speedUnit.fromMPSFormatted(speed);
    }

    public void setDistance(double distance) {
        this.distance = distanceUnit.fromMetersFormatted(distance);
    }

    public void setAvgSpeed(float speed) {
        this.avgSpeed = speedUnit.fromMPSFormatted(speed);
    }

    public void setMaxSpeed(float speed) {
        this.maxSpeed = speedUnit.fromMPSFormatted(speed);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitudeformat.format(longitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitudeformat.format(latitude);
    }

    public void setDirection(float direction) {
        // Negative angles are shifted by one turn: -90 becomes 270.0 and -360 becomes 0.0. Values
        // of 0 and above are formatted unchanged.
        this.direction = directionformat.format(direction >= 0 ? direction : direction + 360.0);
    }

    public void setSpeedUnit(SpeedUnit unit) {
        // Only speedUom is refreshed here; speed, avgSpeed and maxSpeed keep the text formatted in
        // the old unit until their setters run again.
        speedUnit = unit;
        speedUom = getSpeedUnitTitle(speedUnit);
    }

    public void setDistanceUnit(DistanceUnit unit) {
        // Likewise, the stored distance string keeps its old unit until setDistance runs again.
        distanceUnit = unit;
        distanceUom = getDistanceUnitTitle(distanceUnit);
    }

    /**
     * Finds the index of the unit's enum name in the entry-values array and returns the entry
     * title at that same index, so the two arrays must line up. When nothing matches it returns
     * null, which then becomes speedUom. Both arrays are read from resources on every call.
     */
    public static String getSpeedUnitTitle(SpeedUnit speedUnit) {
        String[] values = LorroRen.getAppContext().getResources()
                .getStringArray(R.array.settings_gps_speed_unit_entry_values);
        String[] titles = LorroRen.getAppContext().getResources().getStringArray(R.array.settings_gps_speed_unit_entries);
        for (int i = 0; i < values.length; i++) {
            if (speedUnit.name().equals(values[i]))
                return titles[i];
        }
        return null;
    }

    /**
     * Uses the same index pairing as getSpeedUnitTitle over the distance-unit arrays, and also
     * returns null when nothing matches.
     */
    public static String getDistanceUnitTitle(DistanceUnit distanceUnit) {
        String[] values = LorroRen.getAppContext().getResources()
                .getStringArray(R.array.settings_gps_distance_unit_entry_values);
        String[] titles = LorroRen.getAppContext().getResources()
                .getStringArray(R.array.settings_gps_distance_unit_entries);
        for (int i = 0; i < values.length; i++) {
            if (distanceUnit.name().equals(values[i]))
                return titles[i];
        }
        return null;
    }
}
