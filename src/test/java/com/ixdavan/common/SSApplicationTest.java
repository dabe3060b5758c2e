package com.ixdavan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.ixdavan.common.utils.SSUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The served SDKs (Firebase, Adjust) keep the first Application they see in static singletons, so
 * this class asks for its own Robolectric sandbox (a distinct instrumentation configuration).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixdavan.common.sandbox.ssapplicationtest")
public class SSApplicationTest {

    /** Once consent is given the SDKs call their servers: they get a dead local proxy instead. */
    @BeforeClass
    public static void noOutsideHost() {
        // Replaces the JVM's default ProxySelector before any test in the class runs.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                // Loopback hosts are connected directly; every other host gets the proxy.
                if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            // Failed connections are neither logged nor retried.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @Test
    public void applicationStartsWithItsLibraries() {
        Application app = RuntimeEnvironment.getApplication();
        // No application is named in @Config, so Robolectric builds the one from the manifest,
        // which must be SSApplication.
        assertTrue(app instanceof SSApplication);
        // the default FirebaseApp comes from the placeholder resources
        assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals("000000000000000", FacebookSdk.getApplicationId());
        // the image cache is counted in KB: one eighth of the heap
        assertEquals((int) (Runtime.getRuntime().maxMemory() / 1024) / 8, SSApplication.cachedImages.maxSize());
    }

    @Test
    public void consentCategoriesSwitchAnalyticsAdjustAndBatch() throws Exception {
        // A plain Activity serves as the Context for preferences and SDK calls.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();

        // Both categories always get the same value, so only the all-on and all-off cases are
        // covered.
        SSUtils.setSharedPreferenceValue(act, "PRIVACY_CAT_1", true);
        SSUtils.setSharedPreferenceValue(act, "PRIVACY_CAT_5", true);
        // loadLibraries is called again after each change, since the switches only follow the
        // preferences when it runs.
        SSApplication.loadLibraries(act);
        assertSwitched(act, true);

        SSUtils.setSharedPreferenceValue(act, "PRIVACY_CAT_1", false);
        SSUtils.setSharedPreferenceValue(act, "PRIVACY_CAT_5", false);
        SSApplication.loadLibraries(act);
        assertSwitched(act, false);
    }

    private static void assertSwitched(Activity act, boolean on) throws InterruptedException {
        // Analytics and Crashlytics keep their switch in their own preferences, written by their threads
        Context firebaseContext = FirebaseApp.getInstance().getApplicationContext();
        // The default is !on, so a key not yet written reads as the opposite of the expected value
        // and the wait does not end early.
        waitFor(() -> act.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE)
                .getBoolean("measurement_enabled", !on) == on);
        waitFor(() -> firebaseContext.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
                .getBoolean("firebase_crashlytics_collection_enabled", !on) == on);
        waitFor(() -> Adjust.isEnabled() == on);
        // waitFor gives up silently, so these asserts are what fail the test when a switch never
        // flips.
        assertEquals(on, act.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE)
                .getBoolean("measurement_enabled", !on));
        assertEquals(on, firebaseContext.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
                .getBoolean("firebase_crashlytics_collection_enabled", !on));
        assertEquals(on, Adjust.isEnabled());

        // Batch: a push's in-app message is held for the app only while opted in and started
        Batch.Messaging.setDoNotDisturbEnabled(true);
        // Do-not-disturb is set first so the message is kept pending instead of shown, which lets
        // popPendingMessage report whether it arrived.
        Batch.onNewIntent(act, new Intent().putExtra("com.batch", "Bienvenue"));
        if (on) {
            assertNotNull(Batch.Messaging.popPendingMessage());
        } else {
            assertNull(Batch.Messaging.popPendingMessage());
        }
    }

    /**
     * Tries up to 100 times with 50 ms sleeps, about five seconds at most, and returns as soon as
     * the condition holds or the tries run out.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
