package com.belrivio.implayer.sync;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;

/**
 * The user's remote recording record: one document per e-mail in the given collection, one field
 * per recording id.
 */
public class RemoteSyncHelper {

    /** Removes the recording's field from the user's document; a failure is only logged. */
    public static void removeRecording(String recordingId, CollectionReference collection, String userEmail, Context context) {
        collection.n(userEmail).update(recordingId, FieldValue.delete())
                .addOnFailureListener(e -> Log.w("RemoteSyncHelper", "removeRecording: " + e.getMessage()));
    }
}
