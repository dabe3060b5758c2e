/*
 * Maps each address kind to its icon and its localized label, both read from the app resources
 * through the given Context.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;

/**
 * The kind of an address; the ordinal is the address "type" that the server keeps. defaut is an address
 * named by the customer's own text.
 */
public enum SSAliasType {
    /**
     * defaut is ordinal 0; since the ordinal is the stored type, e.g. work is 2, new constants
     * must go at the end to keep existing values.
     */
    defaut,
    home,
    work,
    holiday,
    friends,
    family;

    /**
     * defaut takes the default branch, as would any constant added later without its own case.
     */
    public Drawable getPicto(Context context) {
        switch (this) {
            case home: return ContextCompat.getDrawable(context, R.drawable.ss_alias_home);
            case work: return ContextCompat.getDrawable(context, R.drawable.ss_alias_work);
            case holiday: return ContextCompat.getDrawable(context, R.drawable.ss_alias_holiday);
            case friends: return ContextCompat.getDrawable(context, R.drawable.ss_alias_friends);
            case family: return ContextCompat.getDrawable(context, R.drawable.ss_alias_family);
            default: return ContextCompat.getDrawable(context, R.drawable.ss_alias_defaut);
        }
    }

    /**
     * Same mapping as getPicto but for the label text; a new constant needs a case in both
     * switches.
     */
    public String getText(Context context) {
        switch (this) {
            case home: return context.getString(R.string.alias_home);
            case work: return context.getString(R.string.alias_work);
            case holiday: return context.getString(R.string.alias_holiday);
            case friends: return context.getString(R.string.alias_friends);
            case family: return context.getString(R.string.alias_family);
            default: return context.getString(R.string.alias_defaut);
        }
    }
}
