// Stand-in for Firebase Cloud Messaging's topic subscriptions: keeps this device's topic set
// (getSubscribedTopics() for tests; reset() empties it). Tasks complete on the main looper.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        check(topic);
        synchronized (this) {
            topics.add(topic);
        }
        return done();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        check(topic);
        synchronized (this) {
            topics.remove(topic);
        }
        return done();
    }

    /** For tests: a copy of the topics this device is subscribed to, sorted. */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }

    public synchronized void reset() {
        topics.clear();
    }

    private static void check(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }

    private static Task<Void> done() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(null));
        return source.getTask();
    }
}
