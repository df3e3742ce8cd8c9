// Stand-in for Firebase Firestore's DocumentReference (minified members as the app calls them): reads and writes the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    // collection(String)
    public CollectionReference f(String collectionPath) {
        return new CollectionReference(store, path + "/" + Objects.requireNonNull(collectionPath));
    }

    // get(): succeeds with an empty snapshot when the document does not exist
    public Task<DocumentSnapshot> i() {
        return new Task<>(new DocumentSnapshot(store.documents.get(path)), null);
    }

    /** Sets one field, or removes it when value is {@link FieldValue#delete()}; fails when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> updated = store.documents.computeIfPresent(path, (key, old) -> {
            Map<String, Object> data = new HashMap<>(old);
            if (value instanceof FieldValue) {
                data.remove(field);
            } else {
                data.put(field, value);
            }
            return data;
        });
        return new Task<>(null, updated == null ? new IllegalStateException("NOT_FOUND: No document to update: " + path) : null);
    }
}
