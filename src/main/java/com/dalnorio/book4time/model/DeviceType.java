/*
 * Maps device kinds to and from integer codes. 1 is IPHONE, 2 is ANDROID, and any other code,
 * including 0, reads back as UNKNOWN.
 */
package com.dalnorio.book4time.model;

public enum DeviceType {
	IPHONE,
	ANDROID,
	UNKNOWN;
	
	public static DeviceType getType(int index) {
		DeviceType type;

        switch(index) {
            case 1:
                type = IPHONE;
                break;
            case 2:
                type = ANDROID;
                break;
            default:
                type = UNKNOWN;
        }
		
		return type;
	}
	
	/**
	 * UNKNOWN matches no case and keeps 0, so getType(getIndex(t)) returns t for each constant. A
	 * null type throws.
	 */
	public static int getIndex(DeviceType type) {
		int index = 0;
		
		switch(type) {
        case IPHONE:
            index = 1;
            break;
        case ANDROID:
            index = 2;
            break;
		}
		
		return index;
	}
}
