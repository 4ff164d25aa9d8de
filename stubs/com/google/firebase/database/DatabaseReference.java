// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path in the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /** A new child under a unique key that orders after those pushed before it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, limit);
    }
}
