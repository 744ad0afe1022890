/*
 * Movement change states; acceleration and acceleration2max both count as growth, so similar
 * treats them as alike.
 */
package com.lorroren.location;

public enum ChangeStatus {

	none, acceleration, acceleration2max, deceleration;
	
	public boolean isGrowth(){
		return acceleration == this || acceleration2max == this;
	}
	
	public boolean similar(ChangeStatus other){
		return equals(other) || isGrowth() && other.isGrowth();
	}
}
