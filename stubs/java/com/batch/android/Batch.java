// Stand-in for the Batch SDK (com.batch.android, batch-sdk, not served). State is kept in memory:
// the configuration, opt-in/opt-out, the started state, the user's attributes and location, and the
// in-app message of the last push intent. Nothing is sent anywhere. A push intent is an intent with a
// "com.batch" string extra (the message payload); opted out or not started, Batch ignores it.
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public final class Batch {

    /** Intent extra holding the in-app message of a Batch push. */
    private static final String PUSH_EXTRA = "com.batch";

    static Config config;
    static boolean optedOut = false;
    static boolean started = false;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    public static void optIn(Context context) {
        optedOut = false;
    }

    /** Opting out stops the SDK and drops what it held. */
    public static void optOut(Context context) {
        optedOut = true;
        started = false;
        Messaging.pendingMessage = null;
        User.attributes.clear();
        User.lastLocation = null;
    }

    public static void onStart(Activity activity) {
        if (config != null && !optedOut) {
            started = true;
        }
    }

    static void onStop(Activity activity) {
    }

    /** A push intent's message is held while do-not-disturb is on, shown at once otherwise. */
    public static void onNewIntent(Activity activity, Intent intent) {
        if (!started || optedOut || intent == null) {
            return;
        }
        String payload = intent.getStringExtra(PUSH_EXTRA);
        if (payload == null) {
            return;
        }
        BatchMessage message = new BatchMessage(payload);
        if (Messaging.doNotDisturb) {
            Messaging.pendingMessage = message;
        } else {
            Messaging.show(activity, message);
        }
    }

    public static final class Push {

        static int smallIconResourceId;
        static boolean notificationPermissionRequested;

        private Push() {
        }

        public static void requestNotificationPermission(Context context) {
            notificationPermissionRequested = true;
        }

        public static void setSmallIconResourceId(int resourceId) {
            smallIconResourceId = resourceId;
        }
    }

    public static final class Messaging {

        static boolean doNotDisturb = false;
        static BatchMessage pendingMessage;

        private Messaging() {
        }

        public static void setDoNotDisturbEnabled(boolean enabled) {
            doNotDisturb = enabled;
        }

        /** Returns the message held back by do-not-disturb, once. */
        public static BatchMessage popPendingMessage() {
            BatchMessage message = pendingMessage;
            pendingMessage = null;
            return message;
        }

        public static void show(Context context, BatchMessage message) {
            if (message != null) {
                Toast.makeText(context, message.payload, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static final class User {

        static final Map<String, Object> attributes = new HashMap<>();
        static Location lastLocation;

        private User() {
        }

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        public static void trackLocation(Location location) {
            if (!optedOut) {
                lastLocation = location;
            }
        }
    }
}
