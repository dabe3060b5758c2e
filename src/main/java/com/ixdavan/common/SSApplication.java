/*
 * Sets up app-wide services when the process starts and keeps one shared bitmap cache. onCreate
 * starts Firebase, Facebook, the Maps renderer, Restring text lookup through ViewPump, the
 * TCPrivacy module and Batch push, then sizes cachedImages from the VM heap limit. loadLibraries
 * is called separately with an Activity and switches Adjust, Firebase Analytics, Crashlytics and
 * Batch on or off from two stored consent flags. The class is also the Maps callback that logs
 * which renderer was picked.
 */
package com.ixdavan.common;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.core.TCDebug;
import com.zentatix.lib.privacy.TCPrivacy;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.reword.RewordInterceptor;
import dev.b3nedikt.viewpump.ViewPump;

public class SSApplication extends Application implements OnMapsSdkInitializedCallback {

    /**
     * Shared by the whole app and null until onCreate runs; the limit and each entry's size are
     * both counted in kilobytes.
     */
    public static LruCache<String, Bitmap> cachedImages;

    @Override
    public void onCreate() {
        super.onCreate();
        // No merged manifest brings the libraries' init providers (FirebaseInitProvider,
        // FacebookInitProvider), so the default FirebaseApp (read from the google_app_id resources)
        // and the Facebook SDK (the manifest's app id) are started here; each keeps an earlier start.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        // Initialize Maps SDK
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        // Restring must be initialised before any activity wraps its context with
        // Restring.wrapContext, which SSActivity does in attachBaseContext.
        Restring.init(this);

        // The Reword interceptor makes views inflated through a ViewPump-wrapped context take
        // their text from Restring.
        ViewPump.init(
                ViewPump
                        .builder()
                        .addInterceptor(RewordInterceptor.INSTANCE)
                        .build()
        );

        //CC init
        TCDebug.setDebugLevel(2);
        TCDebug.setNotificationLog(true);
        TCPrivacy.getInstance().setSiteIDPrivacyIDAppContext(getResources().getInteger(R.integer.commanders_act_site_id), getResources().getInteger(R.integer.commanders_act_privacy_id), this);
        TCPrivacy.getInstance().initWithCustomPCM(getResources().getInteger(R.integer.commanders_act_site_id), getResources().getInteger(R.integer.commanders_act_privacy_id), this);

        //Batch init
        Batch.setConfig(new Config(getString(R.string.batch_api_key)));

        // The Batch config is set before the lifecycle helper is registered, so the helper's
        // callbacks for later activities find Batch configured.
        registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());

        Batch.Push.requestNotificationPermission(this);
        Batch.Push.setSmallIconResourceId(R.drawable.push_small_icon);

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception.

        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;
        // Example: with a 256 MiB heap limit, maxMemory is 268435456 bytes, the divided value
        // 262144 KB and cacheSize 32768 KB; a 1080x1920 ARGB_8888 bitmap of 8294400 bytes weighs
        // 8100, so four fit before the least recently used one is evicted.
        cachedImages = new LruCache<String, Bitmap>(cacheSize) {
            // Integer division makes any bitmap under 1024 bytes weigh 0, so such entries never
            // push others out.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

    }

    /**
     * Both flags default to false, so with no stored choice Adjust, analytics and Crashlytics stay
     * off and Batch is opted out.
     */
    public static void loadLibraries(Activity act) {

        if (SSUtils.getSharedPreferenceBooleanValue(act, "PRIVACY_CAT_1", false)) {
            //Adjust init
            String appToken = act.getString(R.string.adjust_token);
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(act, appToken, environment);
            config.setLogLevel(LogLevel.DEBUG);
            // Add info deeplink listener.
            config.setOnDeeplinkResponseListener(deeplink -> {
                return true;
            });
            Adjust.onCreate(config);
            Adjust.setEnabled(true);

            // The sharing event carries a null enabled flag and three google_dma granular options,
            // each set to 1.
            AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1");
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", "1");
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", "1");

            Adjust.trackThirdPartySharing(adjustThirdPartySharing);


            //FB init
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        } else {

            // Collection is switched off explicitly rather than just left unstarted, so
            // withdrawing consent after an earlier opted-in run turns off what that run enabled.
            Adjust.setEnabled(false);

            //FB init
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);

            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

        }

        // Batch consent comes from a separate flag, independent of the one that gates Adjust and
        // Firebase.
        if (SSUtils.getSharedPreferenceBooleanValue(act, "PRIVACY_CAT_5", false)) {
            //Batch call optin
            Batch.optIn(act);
            Batch.onStart(act);

        } else {
            Batch.optOut(act);
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Reached through the MapsInitializer callback registered in onCreate; it only logs and
        // changes no state.
        switch (renderer) {
            case LATEST:
                Log.d("SSApplication", "Google Maps - The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("SSApplication", "Google Maps - The legacy version of the renderer is used.");
                break;
        }
    }
}
