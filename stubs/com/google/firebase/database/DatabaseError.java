// Stand-in for Firebase Realtime Database's DatabaseError (not served here): the stand-in never
// cancels a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
