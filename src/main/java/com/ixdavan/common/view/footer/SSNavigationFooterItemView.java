/*
 * Renders one footer navigation entry made of an icon and a title, and tracks whether it is the
 * active entry. When the view is inflated from XML, the icon and title come from the
 * SSNavigationFooterItemView styleable attributes. Otherwise load, setPictoResource and setTitle
 * fill them in later. setSelected switches both the icon tint and the text colour between the
 * light theme colour and white.
 */
package com.ixdavan.common.view.footer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSNavigationFooterItemView extends LinearLayout {

    private final Context context;
    /**
     * Only the constructors that receive attributes set this. For the context-only constructor it
     * stays null, so no icon or title is applied during construction.
     */
    private TypedArray typedArray;

    private ImageView navigationFooterItemImageView;
    private TextView navigationFooterItemTitleTextView;

    /**
     * The class's own selection flag, read by isSelected in place of View's built-in selected
     * state.
     */
    private boolean selected = false;

    public SSNavigationFooterItemView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSNavigationFooterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.SSNavigationFooterItemView);
        construct();
    }

    public SSNavigationFooterItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.SSNavigationFooterItemView);
        construct();
    }

    // Construct
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Construction de la vue
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, the child views are never looked up and the image and title
        // fields stay null.
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_navigation_footer_item, this, true);
        navigationFooterItemImageView = view.findViewById(R.id.navigationFooterItemImageView);
        this.navigationFooterItemTitleTextView = view.findViewById(R.id.navigationFooterItemTitleTextView);
        if (this.typedArray != null) {
            // A missing image attribute falls back to android.R.color.white as the resource, and a
            // missing title attribute yields a null string.
            setPictoResource(this.typedArray.getResourceId(R.styleable.SSNavigationFooterItemView_navigation_footer_item_image, android.R.color.white));
            setTitle(this.typedArray.getString(R.styleable.SSNavigationFooterItemView_navigation_footer_item_title));
            // The attributes are recycled once both values have been read, so typedArray must not
            // be read again after construct.
            this.typedArray.recycle();
        }
        // The title is 9 sp on small screens and 10 sp otherwise. Because of the cast, the view
        // must be created with an Activity as its context.
        this.navigationFooterItemTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SSUtils.isSmallScreen((Activity) this.context) ? 9 : 10);
    }

    // Public
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Ressource du picto
     */
    public void setPictoResource(int resid) {
        this.navigationFooterItemImageView.setImageResource(resid);
    }

    /**
     * Le titre
     */
    public void setTitle(String title) {
        this.navigationFooterItemTitleTextView.setText(title);
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Overrides View's setSelected without calling the superclass, so selection shows only through
     * colours. The icon gets a colour filter and the title a text colour, both ss_color_light when
     * selected and white otherwise.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (this.selected) {
            this.navigationFooterItemImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.ss_color_light));
            this.navigationFooterItemTitleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
        } else {
            this.navigationFooterItemImageView.setColorFilter(Color.WHITE);
            this.navigationFooterItemTitleTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Assignation des valeurs
     */
    public void load(int image, String title) {
        // Applies the icon and then the title, the same as calling the two setters one after the
        // other.
        setPictoResource(image);
        setTitle(title);
    }
}
