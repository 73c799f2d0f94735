/* Stand-in for Google Play services' Google+ People API; loadVisible answers at once (null people: not connected). */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import java.util.List;

public interface People {
    Person getCurrentPerson(GoogleApiClient client);

    /**
     * Returns the result, not a PendingResult.
     */
    LoadPeopleResult loadVisible(GoogleApiClient client, String pageToken);

    interface LoadPeopleResult {
        List<Person> getPersonBuffer();
    }
}
