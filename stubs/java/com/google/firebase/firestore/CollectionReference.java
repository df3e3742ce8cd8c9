// Stand-in for Firebase Firestore's CollectionReference (minified members as the app calls them).
package com.google.firebase.firestore;

import java.util.Objects;

public class CollectionReference {

    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    // document(String)
    public DocumentReference n(String documentPath) {
        Objects.requireNonNull(documentPath, "Provided document path must not be null.");
        return new DocumentReference(store, path + "/" + documentPath);
    }
}
