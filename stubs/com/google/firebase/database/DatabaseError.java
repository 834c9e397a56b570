// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory store never cancels a
// listener, so nothing creates one; it exists for the listeners' onCancelled signature.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
