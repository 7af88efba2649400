/*
 * Converts image purposes to and from integer codes 0 to 5, which follow the declaration order of
 * the constants.
 */
package com.dalnorio.book4time.model;

/**
 * Used to indicate the purpose of the image.
 */
public enum ImageType {
	UNDEFINED,
	SERVICE_GROUP_THUMBNAIL,
	SERVICE_GROUP_FULLIMAGE,
	MARKETING_MESSAGE_IMAGE,
	LOCATION_THUMBNAIL,
	LOCATION_CAROUSEL;
	
	/**
	 * Codes outside 0 to 5, such as -1 or 6, fall back to UNDEFINED, the same as code 0. An
	 * unknown code cannot be told apart from 0 afterwards.
	 */
	public static ImageType getType(int index) {
		ImageType type;
		
        switch (index) {
            case 0:
                type = UNDEFINED;
                break;
            case 1:
                type = SERVICE_GROUP_THUMBNAIL;
                break;
            case 2:
                type = SERVICE_GROUP_FULLIMAGE;
                break;
            case 3:
                type = MARKETING_MESSAGE_IMAGE;
                break;
            case 4:
                type = LOCATION_THUMBNAIL;
                break;
            case 5:
                type = LOCATION_CAROUSEL;
                break;
            default:
                type = UNDEFINED;
                break;
        }
		
		return type;
	}
	
	/**
	 * Each constant gets its declaration position, equal to ordinal(), so getType(getIndex(t))
	 * returns t. A new constant needs a case in both switches; otherwise it keeps index 0 and
	 * reads back as UNDEFINED. A null type throws NullPointerException.
	 */
	public static int getIndex(ImageType type) {
		int index = 0;

        switch (type) {
            case UNDEFINED:
                index = 0;
                break;
            case SERVICE_GROUP_THUMBNAIL:
                index = 1;
                break;
            case SERVICE_GROUP_FULLIMAGE:
                index = 2;
                break;
            case MARKETING_MESSAGE_IMAGE:
                index = 3;
                break;
            case LOCATION_THUMBNAIL:
                index = 4;
                break;
            case LOCATION_CAROUSEL:
                index = 5;
                break;
        }

		return index;
	}
}
