// Stand-in for Firebase Firestore's FirebaseFirestore (minified members as the app calls them): an in-process document store that starts empty.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("col/doc/col/doc") to its fields; a document exists once it is set. */
    final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    // getInstance()
    public static FirebaseFirestore f() {
        return INSTANCE;
    }

    // collection(String)
    public CollectionReference a(String collectionPath) {
        return new CollectionReference(this, Objects.requireNonNull(collectionPath, "Provided collection path must not be null."));
    }
}
