// Stand-in for Firebase Realtime Database's DatabaseException: thrown when a value cannot be
// converted to or from the JSON tree, and the failure of a write that is denied.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
