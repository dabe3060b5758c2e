/*
 * Compares the installed version name with the version shown on the app's public store page and,
 * when they differ, shows an update dialog that cannot be cancelled. checkVersion fetches the page
 * with a one-off Volley queue and extracts the version with a regex. It then consults two shared
 * preference entries: dontRemind holds a version the user chose to skip, and a per-version
 * nbAttempt counter spaces out repeat prompts after the user asks to be reminded. All the work
 * happens in the response callback.
 */
package com.ixdavan.common.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.utils.SSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Check Version customization Sushi Shop App
 */
public class SSCheckVersion {

    private static final int NB_MAX_OPEN_UPDATE = 10;

    /**
     * Check version.
     *
     * @param activity the activity
     */
    public static void checkVersion(BaseActivity activity) {
        String packageName = activity.getPackageName();
        // A new queue is created for each call and is stopped in both the success and error
        // callbacks once its single request finishes.
        RequestQueue queue = Volley.newRequestQueue(activity);
        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    queue.stop();
                    // Extract the version shown on the store page
                    Pattern patternPosition = Pattern.compile("<div[^>]*?>Current\\sVersion</div><div><span[^>]*?>(.*?)</span></div>");
                    Matcher matcher = patternPosition.matcher(response);
                    // If the pattern does not match, for example because the page markup differs,
                    // nothing is shown.
                    if (matcher.find()) {
                        String match = matcher.group(1);
                        // The version comes from the captured span text, so attribute markup of the
                        // surrounding tags is not included.
                        String version = match.replace("<div class=\"BgcNfc\">Current Version</div><div><span class=\"htlgb\">", "").replace("</span></div>", "");
                        try {
                            // Guards against an empty capture or the literal text null.
                            if (!version.equals("null") && version.length() > 0) {
                                try {
                                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                    String versionAppActuelle = pInfo.versionName;
                                    // Versions are compared as exact strings, so any difference,
                                    // such as 2.1 against 2.1.0, triggers the prompt. dontRemind
                                    // silences only the exact version stored, so a later store
                                    // version prompts again.
                                    if (versionAppActuelle != null && !versionAppActuelle.equals(version) && !SSUtils.getSharedPreferenceValue(activity, "dontRemind").equals(version)) {
                                        int nbShowUpdate = SSUtils.getSharedPreferenceIntValue(activity, "nbAttempt" + version);
                                        // A counter of 0 means no reminder is pending. Trace after
                                        // tapping remind: the counter is 1, the next ten checks
                                        // raise it to 11, and the check after that sees 11, which
                                        // is above 10, so it shows the dialog again.
                                        if (nbShowUpdate == 0 || nbShowUpdate > 10) {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                            // Because the counter is reset to 0, a user who taps
                                            // update but still runs the old version is prompted
                                            // again at the very next check.
                                            SSUtils.setSharedPreferenceValue(activity, "nbAttempt" + version, 0);
                                            // Set the alert dialog content
                                            View contentDialog = activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
                                            alertDialogBuilder.setView(contentDialog);

                                            TextView titreDialog = contentDialog.findViewById(R.id.titreDialog);
                                            TextView contenuDialog = contentDialog.findViewById(R.id.contenuDialog);
                                            TextView makeUpdate = contentDialog.findViewById(R.id.makeUpdate);
                                            TextView remindUpdate = contentDialog.findViewById(R.id.remind);
                                            TextView dontRemind = contentDialog.findViewById(R.id.dontAsk);
                                            Dialog alertdialog = alertDialogBuilder.create();
                                            // With cancel disabled, back or an outside tap cannot
                                            // dismiss the dialog, so it closes only through one of
                                            // the three buttons below.
                                            alertdialog.setCancelable(false);
                                            // The {{0}} placeholder in the localized title is
                                            // replaced with the store version.
                                            titreDialog.setText(activity.getResources().getString(R.string.version_x_disponible).replace("{{0}}", version));
                                            contenuDialog.setText(activity.getResources().getString(R.string.pour_continuer_d_utiliser_correctement_sushi_shop_android));
                                            makeUpdate.setOnClickListener(v -> {
                                                alertdialog.cancel();
                                                try {
                                                    // Opens the same store page used for the check. The
                                                    // dialog was already cancelled above, so it stays
                                                    // closed even if starting the activity fails.
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                            remindUpdate.setOnClickListener(v -> {
                                                // Storing 1 starts the countdown that the else
                                                // branch below advances.
                                                SSUtils.setSharedPreferenceValue(activity, "nbAttempt" + version, 1);
                                                alertdialog.cancel();
                                            });
                                            dontRemind.setOnClickListener(v -> {
                                                SSUtils.setSharedPreferenceValue(activity, "dontRemind", version);
                                                alertdialog.cancel();
                                            });
                                            alertdialog.show();
                                        } else {
                                            // After "remind", each check counts up until the dialog shows again.
                                            SSUtils.setSharedPreferenceValue(activity, "nbAttempt" + version, nbShowUpdate + 1);
                                        }
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                System.out.print(version);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, error -> {
            // On a network or server error the queue is stopped and no dialog appears.
            queue.stop();
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
