/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging (the
 * version the app was written for). Made from a data map and an optional notification, which is
 * how a push is delivered without a push server.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data pairs and, if any, its notification payload.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * A data-only message.
     */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    /**
     * A message with data pairs and a notification payload (which may be null).
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    /**
     * The sender; always null, since the message is delivered in-process, not by a server.
     */
    public String getFrom() {
        return null;
    }

    /**
     * The data pairs (read-only).
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The notification payload, or null for a data-only message.
     */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Notification payload of a message: a title and a body.
     */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
