/* Stand-in for Google Play services' Google+ Person, read from its JSON. */
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

/**
 * A class read from JSON here; in Play services, Person is an interface.
 */
public class Person {
    public static final class Gender {
        public static final int MALE = 0, FEMALE = 1, OTHER = 2;
    }

    public static class Image {
        private final String url;

        Image(String url) { this.url = url; }

        public String getUrl() { return url; }
    }

    private final JSONObject json;

    public Person(JSONObject json) { this.json = json; }

    public String getId() { return json.optString("id"); }

    public String getDisplayName() { return json.optString("displayName", null); }

    public Image getImage() {
        JSONObject image = json.optJSONObject("image");
        return new Image(image == null ? null : image.optString("url", null));
    }

    public int getGender() { return json.optInt("gender", Gender.OTHER); }
}
