/*
 * Lists request preferences, each with a fixed integer ID running from 601 to 604 in declaration
 * order.
 */
package com.dalnorio.book4time.model;

public enum RequestType {

    NO_PREFERENCE (601),
    SPECIFY_TECH (602),
    ANY_FEMALE (603),
    ANY_MALE(604);    

    public final int requestTypeId;

    private RequestType(int requestTypeId) {
        this.requestTypeId = requestTypeId;
    }
}
