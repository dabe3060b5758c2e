package com.ixdavan.common.view.menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.models.commons.SSMenuItem;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * Side menu, parked off the right edge of the screen by BaseActivity and slid in by showMenu: the
 * customer's name, the Come In entry when his account has it, the menu items of the setup and the
 * languages of the shop. Its width, 80% of the screen, is given to setOnMeasured's callback once
 * the layout is known.
 */
public class SSMenuView extends LinearLayout {

    public interface OnMeasuredListener {
        void onMeasured(int width);
    }

    private static final float WIDTH_RATIO = 0.8f;

    private final Context context;
    private OnMeasuredListener onMeasuredListener;
    private int measuredMenuWidth = 0;

    private TextView menuCustomerTextView;
    private TextView menuComeinTextView;
    private LinearLayout menuItemsLayout;
    private LinearLayout menuLanguesLayout;

    public SSMenuView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnMeasured(OnMeasuredListener onMeasuredListener) {
        this.onMeasuredListener = onMeasuredListener;
    }

    // Construct
    //------------------------------------------------------------------------------------------------------------------------

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_menu, this, true);
        menuCustomerTextView = view.findViewById(R.id.menuCustomerTextView);
        menuComeinTextView = view.findViewById(R.id.menuComeinTextView);
        menuItemsLayout = view.findViewById(R.id.menuItemsLayout);
        menuLanguesLayout = view.findViewById(R.id.menuLanguesLayout);

        menuComeinTextView.setOnClickListener(v -> openLink("ixdavan://compte/come_in", "_self"));
        reloadCustomer(null);
    }

    /**
     * The width is taken from the parent (the screen), so setting it on this view does not change
     * it: the callback is only called again when the screen width changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int parentWidth = 0;
        if (getParent() instanceof View) {
            parentWidth = ((View) getParent()).getWidth();
        }
        if (parentWidth <= 0) {
            parentWidth = getResources().getDisplayMetrics().widthPixels;
        }
        final int width = (int) (parentWidth * WIDTH_RATIO);
        if (width > 0 && width != measuredMenuWidth) {
            measuredMenuWidth = width;
            // Called after this layout pass, as the callback changes the layout params.
            post(() -> {
                if (onMeasuredListener != null) {
                    onMeasuredListener.onMeasured(width);
                }
            });
        }
    }

    private BaseActivity getActivity() {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (c instanceof BaseActivity) ? (BaseActivity) c : null;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * The app's own links are handled by BaseActivity, web pages open in the app's web view, or in
     * the browser for a "_blank" target. The menu closes afterwards.
     */
    private void openLink(String link, String target) {
        BaseActivity activity = getActivity();
        if (activity == null || SSUtils.isNullOrEmpty(link)) {
            return;
        }
        if (link.startsWith("ixdavan://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            activity.handleIntent(intent);
        } else if ("_blank".contentEquals(target)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(link));
            activity.startActivity(browserIntent);
        } else {
            Intent webIntent = new Intent(activity, SSWebActivity.class);
            webIntent.putExtra("urlString", link);
            activity.startActivity(webIntent);
        }
        activity.showMenu(false, true);
    }

    // Public
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * The name of a connected customer (a positive id_customer), the word "account" otherwise.
     */
    public void reloadCustomer(JSONObject customer) {
        String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
        boolean connected = false;
        try {
            connected = idCustomer.length() > 0 && Integer.parseInt(idCustomer) > 0;
        } catch (NumberFormatException e) {
            SSUtils.log("SSMenuView", "Error reloadCustomer : " + e.getMessage());
        }
        if (connected) {
            menuCustomerTextView.setText((SSJSONUtils.getStringValue(customer, "firstname") + " " + SSJSONUtils.getStringValue(customer, "lastname")).trim());
        } else {
            menuCustomerTextView.setText(context.getString(R.string.compte));
        }
    }

    public void setComein(boolean comein) {
        menuComeinTextView.setVisibility(comein ? VISIBLE : GONE);
    }

    /**
     * The menu items saved with the setup, in their order.
     */
    public void reloadDatas() {
        menuItemsLayout.removeAllViews();
        List<SSMenuItem> menuItems = SSCmsDAO.menusItems(context);
        int padding = SSUtils.getValueInDP(context, 12);
        for (SSMenuItem menuItem : menuItems) {
            TextView itemTextView = new TextView(context);
            itemTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            itemTextView.setPadding(0, padding, 0, padding);
            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            itemTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
            itemTextView.setText(menuItem.getLabel());
            itemTextView.setOnClickListener(v -> openLink(menuItem.getDeeplink(), menuItem.getTarget()));
            menuItemsLayout.addView(itemTextView);
        }
    }

    /**
     * One button per language of the shop, the current one highlighted. Choosing another language
     * saves it and restarts the activity, which reloads the data in that language.
     */
    public void reloadLangues() {
        menuLanguesLayout.removeAllViews();
        List<String> langues = SSSetupDAO.langues(context);
        String currentLangue = SSUtils.getSSAppLanguage(context);
        int padding = SSUtils.getValueInDP(context, 10);
        for (String langue : langues) {
            TextView langueTextView = new TextView(context);
            langueTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            langueTextView.setPadding(padding, padding, padding, padding);
            langueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            langueTextView.setText(langue.toUpperCase());
            boolean selected = langue.equalsIgnoreCase(currentLangue);
            langueTextView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            langueTextView.setTextColor(ContextCompat.getColor(context, selected ? R.color.ss_color_light : R.color.ss_color_gray));
            langueTextView.setOnClickListener(v -> {
                BaseActivity activity = getActivity();
                if (activity != null && !langue.equalsIgnoreCase(SSUtils.getSSAppLanguage(context))) {
                    SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey), langue);
                    activity.showMenu(false, false);
                    activity.restart();
                }
            });
            menuLanguesLayout.addView(langueTextView);
        }
        // A single language leaves nothing to choose.
        menuLanguesLayout.setVisibility(langues.size() > 1 ? VISIBLE : GONE);
    }

    /**
     * The entries slide in one after the other while the menu opens.
     */
    public void startAnim() {
        float offset = SSUtils.getValueInDP(context, 40);
        View[] headers = new View[]{menuCustomerTextView, menuComeinTextView};
        int index = 0;
        for (View header : headers) {
            animateEntry(header, offset, index++);
        }
        for (int i = 0; i < menuItemsLayout.getChildCount(); i++) {
            animateEntry(menuItemsLayout.getChildAt(i), offset, index++);
        }
    }

    private void animateEntry(View view, float offset, int index) {
        view.setAlpha(0f);
        view.setTranslationX(offset);
        view.animate().alpha(1f).translationX(0f).setStartDelay(index * 40L).setDuration(300).start();
    }
}
