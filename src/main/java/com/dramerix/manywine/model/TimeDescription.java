package com.dramerix.manywine.model;

/**
 * Holds four public int fields, day, hour, minute and second, with no checks.
 */
public class TimeDescription {
	
	public int day;
	public int hour;
	public int minute;
	public int second;
	
}
