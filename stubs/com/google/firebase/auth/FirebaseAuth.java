// Stand-in for Firebase Auth. Signing in is a sign-in service's job (Google + Firebase on a
// device); here the host (the start example or a test) signs the account in with signIn(...).
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in account, or null before anyone signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Host side: makes this account the signed-in one. photoUrl may be null. */
    public FirebaseUser signIn(String uid, String displayName, String email, String photoUrl) {
        if (uid == null || uid.isEmpty()) throw new IllegalArgumentException("uid is required");
        currentUser = new FirebaseUser(uid, displayName, email, photoUrl);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
