// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): a value read at one path.
package com.google.firebase.database;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** A leaf as stored (whole numbers as Long), a Map for a node with children, null when absent. */
    public Object getValue() {
        return value;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
