/*
 * Shows the data-consent screen: an HTML text with tappable links and buttons to refuse, accept or
 * open detailed settings. Refuse and accept each build the same three-entry map, with opposite
 * values for categories 1 and 5, and save it through TCPrivacy. Both then mirror those two choices
 * and a PRIVACY_ASK flag into shared preferences, call SSApplication.loadLibraries and go back.
 * The settings button instead pushes SSParametreFragment, whose listener goes back.
 */
package com.ixdavan.common.fragments.menu.consentement;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.privacy.ETCConsentAction;
import com.zentatix.lib.privacy.ETCConsentSource;
import com.zentatix.lib.privacy.TCPrivacy;

import java.util.HashMap;
import java.util.Map;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class SSConsentementFragment extends SSFragmentParent {

    private TextView consentementContentTextView;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_consentement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parrainage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consentement, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        consentementContentTextView = getView().findViewById(R.id.consentementContentTextView);

        Button consentementRefuserButton = getView().findViewById(R.id.consentementRefuserButton);
        Button consentementAccepterButton = getView().findViewById(R.id.consentementAccepterButton);
        Button consentementParametreButton = getView().findViewById(R.id.consentementParametreButton);

        Linkify.addLinks(consentementContentTextView, Linkify.ALL);
        consentementContentTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());

        // Link taps are intercepted here: quotes and backslashes are stripped from the URL, then
        // it is opened with ACTION_VIEW.
        BetterLinkMovementMethod linkify = BetterLinkMovementMethod.linkify(Linkify.ALL,consentementContentTextView);
        linkify.setOnLinkClickListener((textView, url) -> {
            String urlTrim = url.replace("\"", "").replace("\\", "");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Links open as PDFs. If no activity can handle one, the tap falls back to the
                // default link handling.
                intent.setDataAndType(Uri.parse(urlTrim), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }).setOnLinkLongClickListener((textView, url) -> {
            // Long presses are consumed, so they trigger nothing.
            return true;
        });

        // Underlines the whole refuse label by spanning from 0 to its length.
        SpannableString spanStr = new SpannableString(consentementRefuserButton.getText().toString());
        spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
        consentementRefuserButton.setText(spanStr);
        consentementRefuserButton.setOnClickListener(view -> { SSConsentementFragment.this.refuserAction(); });

        // Accept is filled with the light theme colour and 24dp rounding; the settings button
        // below is transparent with the same 24dp value.
        SSUtils.setCustomBackground(consentementAccepterButton, ContextCompat.getColor(activity, R.color.ss_color_light), SSUtils.getValueInDP(activity, 24));
        consentementAccepterButton.setOnClickListener(view -> { SSConsentementFragment.this.accepterAction(); });

        SSUtils.setCustomBackground(consentementParametreButton, Color.TRANSPARENT, SSUtils.getValueInDP(activity, 24), SSUtils.getValueInDP(activity, 1), Color.BLACK);
        consentementParametreButton.setOnClickListener(view -> { SSConsentementFragment.this.parametreAction(); });

        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is tracked as "rgpd" on every resume, not only on first creation.
        SSTracking.trackScreen(activity,"rgpd", "rgpd");
    }

    private void reloadDatas() {
        // Backslashes in the string resource are removed before the text is parsed as HTML.
        consentementContentTextView.setText(HtmlCompat.fromHtml(getString(R.string.consentement_text).replace("\\", ""), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void refuserAction() {
        Map<String, String> consentTo = new HashMap<>();
                            // The PRIVACY_CAT_14 value is the same on refuse and accept; only
                            // categories 1 and 5 differ, "0" here and "1" in accepterAction.
                            consentTo.put("PRIVACY_CAT_14","2");
                            consentTo.put("PRIVACY_CAT_1","0");
                            consentTo.put("PRIVACY_CAT_5","0");
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consentTo, ETCConsentSource.PrivacyCenter, ETCConsentAction.RefuseAll);
        // Local boolean copies of the two choices; PRIVACY_ASK is set to true on both the refuse
        // and accept paths.
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", false);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", false);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);
        // Libraries are reloaded only after the consent and the preferences have been saved.
        SSApplication.loadLibraries(activity);
        activity.back(true);
    }

    private void accepterAction() {
        Map<String, String> consentTo = new HashMap<>();
                            consentTo.put("PRIVACY_CAT_14","2");
                            consentTo.put("PRIVACY_CAT_1","1");
                            consentTo.put("PRIVACY_CAT_5","1");
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consentTo, ETCConsentSource.PrivacyCenter, ETCConsentAction.AcceptAll );
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", true);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", true);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);
        SSApplication.loadLibraries(activity);
        activity.back(true);
    }

    private void parametreAction() {
        SSParametreFragment parametreFragment = new SSParametreFragment();
                            // When the settings fragment reports through its listener, this screen
                            // goes back with false, unlike the true passed after refuse or accept.
                            parametreFragment.setOnParametreFragmentListener(() -> { activity.back(false); });
        activity.addFragmentToBackStack(parametreFragment, true);
    }

    @Override
    public boolean isChildren() { return true; }

    @Override
    public boolean isModale() { return false; }
}
