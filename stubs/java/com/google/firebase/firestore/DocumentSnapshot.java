// Stand-in for Firebase Firestore's DocumentSnapshot (minified members as the app calls them): a missing document has no fields.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    private Object get(String field) {
        return data == null ? null : data.get(field);
    }

    // getBoolean(String)
    public Boolean j(String field) {
        return (Boolean) get(field);
    }

    // getString(String)
    public String q(String field) {
        return (String) get(field);
    }
}
