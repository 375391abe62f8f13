package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

// Stand-in for Firebase Realtime Database (not served here): keeps the written tree in memory,
// each value under its full path.
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    final Map<String, Object> tree = new TreeMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
