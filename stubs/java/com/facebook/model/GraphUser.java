// Stand-in for the Facebook SDK 3.x GraphUser: the profile fields the app reads.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    /** The raw fields: "id", "first_name", "last_name", "name" and "email". */
    Map<String, Object> asMap();
}
