// Stand-in for Firebase Instance ID: this install's messaging token, random, made once and kept
// until reset() (for tests: a new install).
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) token = random(11) + ":APA91b" + random(134);
        return token;
    }

    public synchronized void reset() {
        token = null;
    }

    private static String random(int length) {
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(CHARS.charAt(r.nextInt(CHARS.length())));
        return b.toString();
    }
}
