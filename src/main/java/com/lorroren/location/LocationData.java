/*
 * Keeps, for each accuracy level, up to three of the newest locations at least that accurate,
 * newest first, and answers queries for the latest, previous and before-previous fix of a level. A
 * location is filed under its own level and every worse one, so the bad list receives every fix.
 * The data can be parcelled and cloned.
 */
package com.lorroren.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.location.source.LocationSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class LocationData implements LocationGPSListener, Parcelable{

	/**
	 * Per-level cap: adding a fourth location drops the oldest.
	 */
	private static final int limit = 3;
	/**
	 * Lists are created on first use, so a level with no fix has no entry, which the getters treat
	 * as empty.
	 */
	Map<AccuracyLevel, LinkedList<LocationGPS>> lastLocations = new HashMap<AccuracyLevel, LinkedList<LocationGPS>>();
	
	public LocationData() {
		super();
	}

	public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
			 
	    @Override
	    public LocationData createFromParcel(Parcel in) {
	        return new LocationData(in);
	    }
	 
	    @Override
	    public LocationData[] newArray(int size) {
	        return new LocationData[size];
	    }
	};

	/**
	 * Must read in exactly the order writeToParcel writes, per level in declaration order a name
	 * string then a typed array; a null array leaves that level absent.
	 */
	public LocationData(Parcel in){
		super();
		AccuracyLevel[] levels = AccuracyLevel.values();
		for (AccuracyLevel level: levels){
			// level name, levels are read in declaration order
			in.readString();
			LocationGPS[] locations = in.createTypedArray(LocationGPS.CREATOR);
			if (locations != null){
				lastLocations.put(level, new LinkedList<LocationGPS>(Arrays.asList(locations)));
			}
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		AccuracyLevel[] levels = AccuracyLevel.values();
		for (AccuracyLevel level: levels){
			dest.writeString(level.name());
			LinkedList<LocationGPS> levelLocations = lastLocations.get(level);
			if (levelLocations != null){
				LocationGPS[] array = levelLocations.toArray(new LocationGPS[0]);
				dest.writeTypedArray(array, 0);
			}else{
				// A null array is still written so the per-level layout stays aligned for the
				// reader.
				dest.writeTypedArray((LocationGPS[]) null, 0);
			}
		}
	}
	
	@Override
	public void onLocationChanged(LocationGPS location) {
		AccuracyLevel accuracy = LocationSource.accuracy.get(location);
		AccuracyLevel[] levels = AccuracyLevel.values();
		for (AccuracyLevel level : levels) {
			// Example: a stable fix goes into the stable, unknown and bad lists but not into good.
			if (accuracy.isBetterOrSameThan(level)) {
				LinkedList<LocationGPS> levelLocations = lastLocations.get(level);
				if (levelLocations == null){
					levelLocations = new LinkedList<LocationGPS>();
					lastLocations.put(level, levelLocations);
				}
				levelLocations.addFirst(location);
				if (levelLocations.size() > limit){
					levelLocations.removeLast();
				}
			}
		}
	}
	
	@Override
	public LocationData clone(){
		LocationData result = new LocationData();
		for (Map.Entry<AccuracyLevel, LinkedList<LocationGPS>> e: lastLocations.entrySet()){
			result.lastLocations.put(e.getKey(), new LinkedList<LocationGPS>(e.getValue()));
		}
		return result;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The no-argument queries use bad because its list receives every location.
	 */
	public LocationGPS getLocation(){
		return getLocation(AccuracyLevel.bad);
	}

	public LocationGPS getLocation(AccuracyLevel level){
		return getLocation(level, 0);
	}
	
	public LocationGPS getPrevious(){
		return getLocation(AccuracyLevel.bad, 1);
	}
	
	public LocationGPS getPrevious(AccuracyLevel level){
		return getLocation(level, 1);
	}
	
	public LocationGPS getBeforePrevious(){
		return getLocation(AccuracyLevel.bad, 2);
	}
	
	public LocationGPS getBeforePrevious(AccuracyLevel level){
		return getLocation(level, 2);
	}
	
	public boolean isFirstLocation(){
		return isFirstLocation(AccuracyLevel.bad);
	}

	public boolean isFirstLocation(AccuracyLevel level){
		return isNthLocations(level, 1);
	}

	public boolean isSecondLocation(){
		return isSecondLocation(AccuracyLevel.bad);
	}

	public boolean isSecondLocation(AccuracyLevel level){
		return isNthLocations(level, 2);
	}
	
	/**
	 * Once the cap is reached a list stays at three entries, so these checks are true only while
	 * the level is filling.
	 */
	private boolean isNthLocations(AccuracyLevel level, int n){
		LinkedList<LocationGPS> levelLocations = lastLocations.get(level);
		return levelLocations != null && levelLocations.size() == n;
	}
	
	/**
	 * Index 0 is the newest; returns null when the level holds fewer than index + 1 entries.
	 */
	private LocationGPS getLocation(AccuracyLevel level, int index) {
		LinkedList<LocationGPS> levelLocations = lastLocations.get(level);
		 return levelLocations == null || levelLocations.size() <= index? null: index == 0? 
				 levelLocations.getFirst(): levelLocations.get(index);
	}
}
