// Stand-in for the consent SDK's core (com.zentatix.lib.core, private, not served): its debug settings. The
// stand-in only keeps them; it writes no log of its own.
package com.zentatix.lib.core;

public final class TCDebug {

    private static int debugLevel = 0;
    private static boolean notificationLog = false;

    private TCDebug() {
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void setNotificationLog(boolean enabled) {
        notificationLog = enabled;
    }
}
