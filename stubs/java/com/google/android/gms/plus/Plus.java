/*
 * Stand-in for Google Play services' Google+ People API (Plus.PeopleApi): the signed-in Google account's person and
 * the people in their circles are only those the host or a test sets (setTestPerson, addTestFriend). It answers
 * only through a connected GoogleApiClient (one with a Play Games account signed in), and at once.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Plus {
    private static Person person;
    private static final List<Person> circles = new ArrayList<>();

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            synchronized (Plus.class) { return client.isConnected() ? person : null; }
        }

        @Override
        public LoadPeopleResult loadVisible(GoogleApiClient client, String pageToken) {
            synchronized (Plus.class) {
                List<Person> people = client.isConnected() && person != null ? new ArrayList<>(circles) : null;
                return () -> people;
            }
        }
    };

    /** The Google+ person {"id","displayName","image":{"url"},"gender":0|1|2} of the signed-in account; null for none. */
    public static synchronized void setTestPerson(String personJson) throws JSONException {
        person = personJson == null ? null : new Person(new JSONObject(personJson));
        circles.clear();
    }

    public static synchronized void addTestFriend(String personJson) throws JSONException {
        circles.add(new Person(new JSONObject(personJson)));
    }
}
