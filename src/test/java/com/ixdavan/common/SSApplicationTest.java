package com.ixdavan.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdavan.common.utils.SSUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSApplicationTest {

    @BeforeClass
    public static void guard() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                System.err.println("NET>>> " + uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    void run(boolean v) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.err.println("apps=" + FirebaseApp.getApps(app) + " ctx=" + FirebaseApp.getInstance().getApplicationContext().getApplicationInfo().dataDir);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        SSUtils.setSharedPreferenceValue(act, "PRIVACY_CAT_1", v);
        SSUtils.setSharedPreferenceValue(act, "PRIVACY_CAT_5", v);
        SSApplication.loadLibraries(act);
        Thread.sleep(3000);
        System.err.println("adjust=" + Adjust.isEnabled());
        for (java.io.File f : new java.io.File(app.getApplicationInfo().dataDir, "shared_prefs").listFiles()) { System.err.println("PREF " + f); try { System.err.println(new String(java.nio.file.Files.readAllBytes(f.toPath()))); } catch (Exception e) {} }
    }
    @Test
    public void a() throws Exception { run(true); }
    @Test
    public void b() throws Exception { run(false); }
}
