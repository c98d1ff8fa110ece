// Stand-in for the Firebase Realtime Database: one in-memory tree per process, no network.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream("standin/firebase_default.json")) {
            root = Node.set(null, Collections.singletonList("default"), 0,
                    Node.of(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())));
        } catch (Exception e) {
            throw new RuntimeException("standin/firebase_default.json", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object root() {
        return root;
    }

    synchronized void write(List<String> path, Object node) {
        root = Node.set(root, path, 0, node);
        for (Query.Registration r : new ArrayList<>(registrations)) r.update(root);
    }

    synchronized void register(Query.Registration r) {
        registrations.add(r);
        r.update(root);
    }

    synchronized void unregister(Object listener) {
        for (Query.Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
