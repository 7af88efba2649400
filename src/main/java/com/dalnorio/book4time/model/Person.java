/*
 * Reads a person's profile fields from a JSON object. Some keys are lower-case (firstname,
 * lastname, fullname) and others are camel-case (birthYear, isMale, isFemale).
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class Person {
    
    private static final String TAG = Person.class.getSimpleName();

    public int id;
    public String firstName;
    public String lastName;
    public String initials;
    public String fullName;    
    public String email;
    public String birthday;
    public int birthYear;
    public String sex;
    public boolean isMale;
    public boolean isFemale;
    
    public static Person parseJSON(JSONObject jPerson) {
        
        Person person = new Person();        
        
        // Unlike the other model parsers, this one only logs an exception. The person is still
        // returned, with fields read before the failure set and the rest left at their defaults. A
        // null argument therefore gives an all-default Person, not null.
        try {
            person.id = jPerson.optInt("id");
            person.firstName = jPerson.optString("firstname");
            person.lastName = jPerson.optString("lastname");
            person.initials = jPerson.optString("initials");
            person.fullName = jPerson.optString("fullname");
            person.email = jPerson.optString("email");
            person.birthday = jPerson.optString("birthday");
            person.birthYear = jPerson.optInt("birthYear");
            person.sex = jPerson.optString("sex");
            person.isMale = jPerson.optBoolean("isMale");
            person.isFemale = jPerson.optBoolean("isFemale");
        } catch(Exception e) {
            Log.e(TAG, "Error parsing Person JSON: " + e.getLocalizedMessage());
        } 

        return person;
    }
    
}
