// Stand-in for Firebase Realtime Database's Query (not served here): listeners at one path, optionally
// limited to the last children by key.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, int limit) {
        this.database = database;
        this.path = path;
        this.limit = limit;
    }

    /** Existing children are reported as added, then each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, limit, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueListener(path, listener, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
