/*
 * Lists satellite positioning systems, each with a description that defaults to the constant name;
 * Mixed reads "GPS+GLONASS".
 */
package com.lorroren.cfg;

public enum IGSystem {
	GPS, GLONASS,
	Mixed("GPS+GLONASS"),
	Galileo,
	QZSS,
	BeiDou,
	;
	
	String descrition;
	IGSystem() { descrition = this.name(); }
	IGSystem(String description) { this.descrition = description; }
	
	
	
	public String getDescrition() { return descrition; }
	
}
