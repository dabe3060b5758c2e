package com.ixdavan.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.ouverture.SSBienvenueFragment;
import com.ixdavan.common.utils.SSUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the program starts (the manifest's launcher with its application) against the
 * stand-in backend, and drives it as a user would: run the main looper until the screen settles,
 * read what it shows, click what shows a text.
 */
public class AppDriver {

    /** The app's background tasks run here, so that settle can tell when they are done. */
    private static final ThreadPoolExecutor TASKS = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    public BaseActivity activity;

    private AppDriver(BaseActivity activity) {
        this.activity = activity;
    }

    /** A fresh install: the stand-in backend on a free port, then the launcher activity, settled. */
    public static AppDriver start() throws IOException {
        StandInServer.shared();
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        AppDriver driver = new AppDriver(controller.get());
        driver.settle();
        return driver;
    }

    /**
     * A guest coming back: France chosen before (its URL the stand-in's), consent asked and the
     * tutorial seen, so the start-up refresh leads to the account opening screen.
     */
    public static AppDriver startAsReturningGuest() throws IOException {
        String baseUrl = StandInServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey), baseUrl);
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCountryKey), "fr");
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey), "fr");
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey), "EUR");
        SSUtils.setSharedPreferenceValue(context, "PRIVACY_ASK", true);
        SSUtils.setSharedPreferenceValue(context, "tutoriel", true);
        return start();
    }

    /**
     * Runs the main looper (and its clock) while background tasks answer, until what the screen
     * shows stays the same for a while.
     */
    public AppDriver settle() {
        String last = null;
        int stable = 0;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            followRestart();
            String now = topFragmentName() + "|" + String.join("|", texts());
            // The welcome screen stays up while the start-up refresh runs: not settled yet, unless
            // a dialog (e.g. the refresh's error) waits for the user.
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            boolean waiting = top() instanceof SSBienvenueFragment && (dialog == null || !dialog.isShowing());
            // Nor while a background task (a web service answering late) may still change it.
            waiting |= TASKS.getActiveCount() > 0;
            if (now.equals(last) && !waiting) {
                if (++stable >= 15) {
                    break;
                }
            } else {
                stable = 0;
                last = now;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /** BaseActivity.restart finishes and starts a new instance: the driver follows it. */
    private void followRestart() {
        if (activity.isFinishing()) {
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
            }
        }
    }

    public SSFragmentParent top() {
        List<SSFragmentParent> history = activity.historyFragment;
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public String topFragmentName() {
        SSFragmentParent top = top();
        return top == null ? "" : top.getClass().getSimpleName();
    }

    /** The texts of the visible TextViews (buttons included), in screen order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The view showing exactly this text on screen, else one a user would scroll to (outside the
     * closed side menu), or null.
     */
    public View viewWithText(String text) {
        View root = activity.getWindow().getDecorView();
        View found = find(root, text, false);
        return found != null ? found : find(root, text, true);
    }

    /** Shown and at least partly inside the window (the closed side menu is parked off-screen). */
    private static boolean onScreen(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    private static View find(View view, String text, boolean scrolled) {
        if (view.getVisibility() != View.VISIBLE || (!scrolled && !onScreen(view)) || (scrolled && view.getId() == R.id.menuView)) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text, scrolled);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or its nearest clickable parent, then settles. */
    public AppDriver click(String text) {
        View view = viewWithText(text);
        if (view == null) {
            throw new AssertionError("No visible \"" + text + "\" on " + topFragmentName() + ": " + texts());
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return settle();
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        return settle();
    }

    /** Clicks the view of this id, then settles. */
    public AppDriver clickId(int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + activity.getResources().getResourceEntryName(id) + " on " + topFragmentName());
        }
        view.performClick();
        return settle();
    }

    /** Types into the EditText of this id (its text replaced). */
    public AppDriver type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        return this;
    }

    /** The system back button, then settles. */
    public AppDriver back() {
        activity.onBackPressed();
        return settle();
    }

    /** Draws the whole window into a PNG file (Robolectric's native graphics). */
    public void screenshot(String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
