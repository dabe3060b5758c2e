/*
 * Draws progress toward an order bonus and a message about it. The track is a line with four
 * points and a star, a solid fill sized to the order count, and a pulsing segment that grows and
 * fades in a loop to show the next step. Call setTotalCommande before setProgress, because the
 * first-order bonus check reads it. setProgress reads the bonus count, bonus amount and minimum
 * total from configuration, then sets sizes, colours and text. It uses the line view's measured
 * width, so it must run after layout; before that every width comes out as 0. The running
 * animators are kept in fields so attach and detach can restart or cancel them.
 */
package com.ixdavan.common.view.carte;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;

public class MySushiWidget extends LinearLayout {

    // Context
    private final Context context;

    // Layout
    private ConstraintLayout mySushiWidgetRootLayout;
    private View mySushiWidgetLineView;
    private View mySushiWidgetProgressView;
    private View mySushiWidgetProgressAnimatedView;
    private View mySushiWidgetPoint1View;
    private View mySushiWidgetPoint2View;
    private View mySushiWidgetPoint3View;
    private View mySushiWidgetPoint4View;
    private ImageView mySushiWidgetStarImageView;
    private TextView mySushiWidgetMessageTextView;

    // Data
    private double totalCommande;

    // Animation
    private ObjectAnimator alphaAnimator;
    /**
     * Both animators are null unless the last setProgress call asked for animation; each call
     * replaces them.
     */
    private ValueAnimator widthAnimator;

    public void setTotalCommande(double value){
        this.totalCommande = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach cancels the animators, and a cancelled animator reports not started, so
        // reattaching restarts it; the isStarted check keeps an animator that is already running
        // from being restarted.
        if (alphaAnimator != null && !alphaAnimator.isStarted()) alphaAnimator.start();
        if (widthAnimator != null && !widthAnimator.isStarted()) widthAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animators before the view leaves the window, so their update listener
        // no longer resizes a detached view.
        cancelAnimators();
        super.onDetachedFromWindow();
    }

    private void cancelAnimators() {
        if (alphaAnimator != null) alphaAnimator.cancel();
        if (widthAnimator != null) widthAnimator.cancel();
    }

    // Constructor
    public MySushiWidget(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public MySushiWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public MySushiWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    // Private
    private void construct(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater, every view field stays null, so setProgress must not be called on such
        // an instance.
        if (inflater == null) return;
        // attachToRoot is true, so the returned view is this widget and the lookups below search
        // its new children.
        View view = inflater.inflate(R.layout.view_my_sushi_widget, this, true);

        mySushiWidgetRootLayout = view.findViewById(R.id.mySushiWidgetRootLayout);
        mySushiWidgetLineView = view.findViewById(R.id.mySushiWidgetLineView);
        mySushiWidgetProgressView = view.findViewById(R.id.mySushiWidgetProgressView);
        mySushiWidgetProgressAnimatedView = view.findViewById(R.id.mySushiWidgetProgressAnimatedView);
        mySushiWidgetPoint1View = view.findViewById(R.id.mySushiWidgetPoint1View);
        mySushiWidgetPoint2View = view.findViewById(R.id.mySushiWidgetPoint2View);
        mySushiWidgetPoint3View = view.findViewById(R.id.mySushiWidgetPoint3View);
        mySushiWidgetPoint4View = view.findViewById(R.id.mySushiWidgetPoint4View);
        mySushiWidgetStarImageView = view.findViewById(R.id.mySushiWidgetStarImageView);
        mySushiWidgetMessageTextView = view.findViewById(R.id.mySushiWidgetMessageTextView);
    }

    /**
     * commands sets the fill width and the point colours; animated starts the pulse; checkBonus
     * picks the message set; isFirstCommand switches to a single segment that spans the whole
     * line.
     */
    public void setProgress(int commands, boolean animated, boolean checkBonus, boolean isFirstCommand){
        String orderBonusCountValue = SSSetupDAO.configuration(context, "_MY_SUSHI_SHOP_ORDER_BONUS_COUNT_");

        // Each configured value falls back to its default (4, 5.0, 20.0) when parsing fails;
        // catching Exception covers both malformed text and a null value.
        int orderBonusCount = 4;

        try {
            orderBonusCount = Integer.parseInt(orderBonusCountValue);
        } catch (Exception ignored) {

        }

        String orderBonusValue = SSSetupDAO.configuration(context, "_MY_IXDAVAN_ORDER_BONUS_VALUE_");

        double orderBonus = 5.0;

        try {
            orderBonus = Double.parseDouble(orderBonusValue);
        } catch (Exception ignored) {

        }

        String minimumTotalValue = SSSetupDAO.configuration(context, "_MY_IXDAVAN_ORDER_BONUS_MIN_TOTAL_PRICE_");
        double mimimumTotal = 20.0;

        try {
            mimimumTotal = Double.parseDouble(minimumTotalValue);
        } catch (Exception ignored) { }

        // Old animators are cancelled before new ones are built, so repeated calls never leave
        // several infinite animations on the same view; alpha goes back to 1 because a cancelled
        // fade can stop part-way.
        cancelAnimators();
        alphaAnimator = null;
        widthAnimator = null;
        mySushiWidgetProgressAnimatedView.setAlpha(1f);

        // Hides the fill when there are no orders; the branches below may still set it to GONE.
        mySushiWidgetProgressView.setVisibility(commands == 0 ? INVISIBLE : VISIBLE);

        if (isFirstCommand){
            float lineWidth = mySushiWidgetLineView.getWidth();

            mySushiWidgetProgressView.getLayoutParams().width = 1;
            mySushiWidgetProgressView.requestLayout();

            mySushiWidgetProgressAnimatedView.getLayoutParams().width = 1;
            // Moves the pulse to the left end of the fill so that it grows from the start of the
            // line.
            mySushiWidgetProgressAnimatedView.setX(mySushiWidgetProgressView.getX());
            mySushiWidgetProgressAnimatedView.requestLayout();

            // In first-order mode only point 1 and the star remain, so the track reads as a single
            // step.
            mySushiWidgetPoint2View.setVisibility(GONE);
            mySushiWidgetPoint3View.setVisibility(GONE);
            mySushiWidgetPoint4View.setVisibility(GONE);
            mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(context, R.color.my_sushi_widget_deselected_color));

            if (animated) {
                alphaAnimator = ObjectAnimator.ofFloat(mySushiWidgetProgressAnimatedView, "alpha", 1f, 0f);
                alphaAnimator.setDuration(2000);
                alphaAnimator.setInterpolator(new AccelerateInterpolator());
                alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
                alphaAnimator.start();

                // The pulse grows from 1 px to the full line width in 2 s while its alpha falls
                // from 1 to 0; both repeat with the same duration, so they stay in step.
                widthAnimator = ValueAnimator.ofInt(1, (int) lineWidth);
                widthAnimator.setDuration(2000);
                widthAnimator.setInterpolator(new DecelerateInterpolator());
                widthAnimator.setRepeatCount(ValueAnimator.INFINITE);
                widthAnimator.addUpdateListener(animator -> {
                    mySushiWidgetProgressAnimatedView.getLayoutParams().width = (int) animator.getAnimatedValue();
                    mySushiWidgetProgressAnimatedView.requestLayout();
                });

                widthAnimator.start();
            }

            SpannableString spannableString;

            if (checkBonus){
                // For example, a total of 25.0 against a minimum of 20.0 marks the bonus as
                // earned: the star is lit, the background shows completion and the fill covers the
                // whole line.
                if (totalCommande >= mimimumTotal){
                    mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(context, R.color.my_sushi_widget_selected_color));
                    mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.my_sushi_widget_completed_background));

                    mySushiWidgetProgressView.getLayoutParams().width = (int) lineWidth;

                    String fullText = getFormattedString(context.getString(R.string.bravo_vous_venez_de_cagnotter_x) + "\n" + context.getString(R.string.a_utiliser_lors_de_votre_prochaine_commande), SSFormatters.prix(orderBonus));
                    String subText = getFormattedString(context.getString(R.string.cagnotter_x), SSFormatters.prix(orderBonus));

                    spannableString = getSpannableString(fullText, subText);
                }else {
                    // Below the minimum, the whole track is hidden and only the offer text
                    // remains.
                    mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.my_sushi_widget_background));

                    mySushiWidgetLineView.setVisibility(GONE);
                    mySushiWidgetProgressView.setVisibility(GONE);
                    mySushiWidgetProgressAnimatedView.setVisibility(GONE);
                    mySushiWidgetPoint1View.setVisibility(GONE);
                    mySushiWidgetStarImageView.setVisibility(GONE);

                    String fullText = getFormattedString(context.getString(R.string.profitez_de_x_offerts_dans_votre_cagnotte_pour_votre_prochaine_commande_de_y_minimum), SSFormatters.prix(orderBonus), SSFormatters.prix(mimimumTotal));

                    spannableString = getSpannableString(fullText, "");
                }
            }else {
                mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(context, R.color.my_sushi_widget_deselected_color));
                mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.my_sushi_widget_background));

                String fullText = getFormattedString(context.getString(R.string.x_credites_dans_votre_cagnotte_apres_votre_premiere_commande_de_y_minimum), SSFormatters.prix(orderBonus), SSFormatters.prix(mimimumTotal));
                String subText = getFormattedString(context.getString(R.string.x_credites_dans_votre_cagnotte), SSFormatters.prix(orderBonus));

                spannableString = getSpannableString(fullText, subText);
            }

            mySushiWidgetMessageTextView.setText(spannableString);
        } else {
            // For a 400 px line each order adds 100 px; with commands = 2 the fill is 200 px wide
            // and the pulse starts at 200 px and grows toward the third point.
            float pointsSpacing = mySushiWidgetLineView.getWidth() / 4f;

            mySushiWidgetProgressView.getLayoutParams().width = (int) (commands * pointsSpacing);
            mySushiWidgetProgressView.requestLayout();

            mySushiWidgetProgressAnimatedView.getLayoutParams().width = 1;
            // getX reflects the fill's position from the last layout, so the pulse lines up only
            // once the widget has been laid out.
            mySushiWidgetProgressAnimatedView.setX(mySushiWidgetProgressView.getX() + (int) (commands * pointsSpacing));
            mySushiWidgetProgressAnimatedView.requestLayout();

            mySushiWidgetPoint2View.setVisibility(VISIBLE);
            mySushiWidgetPoint3View.setVisibility(VISIBLE);
            mySushiWidgetPoint4View.setVisibility(VISIBLE);

            // Point k is lit once commands reaches k-1, and the star once commands reaches 4;
            // point 1's background is never changed here.
            mySushiWidgetPoint2View.setBackground(ContextCompat.getDrawable(context, commands > 0 ? R.drawable.my_sushi_widget_point_selected_background : R.drawable.my_sushi_widget_point_deselected_background));
            mySushiWidgetPoint3View.setBackground(ContextCompat.getDrawable(context, commands > 1 ? R.drawable.my_sushi_widget_point_selected_background : R.drawable.my_sushi_widget_point_deselected_background));
            mySushiWidgetPoint4View.setBackground(ContextCompat.getDrawable(context, commands > 2 ? R.drawable.my_sushi_widget_point_selected_background : R.drawable.my_sushi_widget_point_deselected_background));
            mySushiWidgetStarImageView.setColorFilter(ContextCompat.getColor(context, commands > 3 ? R.color.my_sushi_widget_selected_color : R.color.my_sushi_widget_deselected_color));

            // There is no pulse once the star is reached; in that case, or when animated is false,
            // both fields stay null, so onAttachedToWindow starts nothing.
            if (animated && (commands < 4)) {
                alphaAnimator = ObjectAnimator.ofFloat(mySushiWidgetProgressAnimatedView, "alpha", 1f, 0f);
                alphaAnimator.setDuration(2000);
                alphaAnimator.setInterpolator(new AccelerateInterpolator());
                alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
                alphaAnimator.start();

                widthAnimator = ValueAnimator.ofInt(1, (int) pointsSpacing);
                widthAnimator.setDuration(2000);
                widthAnimator.setInterpolator(new DecelerateInterpolator());
                widthAnimator.setRepeatCount(ValueAnimator.INFINITE);
                widthAnimator.addUpdateListener(animator -> {
                    mySushiWidgetProgressAnimatedView.getLayoutParams().width = (int) animator.getAnimatedValue();
                    mySushiWidgetProgressAnimatedView.requestLayout();
                });

                widthAnimator.start();
            }

            SpannableString spannableString;

            if (checkBonus){
                // The plain background is set first and replaced only when the bonus has been
                // reached.
                mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.my_sushi_widget_background));

                // With orderBonusCount N (default 4): commands below N-1 shows how many orders
                // remain (N = 4, commands = 1 gives 3); commands equal to N-1 gives the one-order
                // text; commands of N or more gives the earned message.
                if (commands < (orderBonusCount - 1)){
                    int remainingOrders = orderBonusCount - commands;

                    String subText = getFormattedString(context.getString(R.string.x_commandes), remainingOrders);
                    String fullText = getFormattedString(context.getString(R.string.plus_que_x_commandes_pour_beneficier_de_x_offerts_dans_votre_cagnotte_my_sushi), subText, SSFormatters.prix(orderBonus));

                    spannableString = getSpannableString(fullText, subText);
                } else {
                    if (commands < orderBonusCount){
                        String fullText = getFormattedString(context.getString(R.string.plus_qu_une_commande_pour_beneficier_de_x_offerts_dans_votre_cagnotte_my_sushi), SSFormatters.prix(orderBonus));
                        String subText = context.getString(R.string.une_commande);

                        spannableString = getSpannableString(fullText, subText);
                    } else {
                        mySushiWidgetRootLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.my_sushi_widget_completed_background));
                        
                        String fullText = getFormattedString(context.getString(R.string.bravo_vous_venez_de_cagnotter_x) + "\n" + context.getString(R.string.a_utiliser_lors_de_votre_prochaine_commande), SSFormatters.prix(orderBonus));
                        String subText = getFormattedString(context.getString(R.string.cagnotter_x), SSFormatters.prix(orderBonus));

                        spannableString = getSpannableString(fullText, subText);
                    }
                }
            }else {
                // Without checkBonus, for N = 4, commands 0 to 2 show the remaining count along
                // with the minimum total; commands 3 or more show the finalise text, built without
                // a span and so with no highlight.
                if (commands < (orderBonusCount - 1)){
                    String fullText = getFormattedString(context.getString(R.string.x_commandes_a_y_pour_gagner_z_de_cagnotte), (orderBonusCount - commands), SSFormatters.prix(mimimumTotal), SSFormatters.prix(orderBonus));
                    String subText = getFormattedString(context.getString(R.string.x_commandes_a_y), (orderBonusCount - commands), SSFormatters.prix(mimimumTotal));

                    spannableString = getSpannableString(fullText, subText);
                }else {
                    String fullText = getFormattedString(context.getString(R.string.finalisez_cette_commande_pour_cagnotter_x), SSFormatters.prix(orderBonus));

                    spannableString = new SpannableString(fullText);
                }
            }

            mySushiWidgetMessageTextView.setText(spannableString);
        }

    }

    // Replaces {{0}}, {{1}} and {{2}}; missing parameters become empty
    private String getFormattedString(String baseString, Object... parameters) {
        // parameters[0] is always read, so calling with no arguments throws
        // ArrayIndexOutOfBoundsException; numbers pass through String.valueOf, so the int 3
        // becomes "3".
        return baseString.replace("{{0}}", String.valueOf(parameters[0]))
                .replace("{{1}}", String.valueOf(parameters.length > 1 ? parameters[1] : ""))
                .replace("{{2}}", String.valueOf(parameters.length > 2 ? parameters[2] : ""));
    }

    /**
     * Colours only the first occurrence of subString in the selected colour; for "abcXYZ" and
     * "XYZ", the span covers indices 3 to 6.
     */
    private SpannableString getSpannableString(String string, String subString) {
        SpannableString spannableString = new SpannableString(string);

        int startIndex = string.indexOf(subString);
        int endIndex = startIndex + subString.length();

        // A subString that is not found gives index -1, and the text is returned with no span.
        if (startIndex >= 0)
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.my_sushi_widget_selected_color)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

}
