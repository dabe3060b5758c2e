package com.ixdavan.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A screen shown over the others (it slides in vertically and back out): its content is
 * getModaleViewLayout(), and the main navigation bar is left as it is.
 */
public abstract class SSFragmentModaleFragment extends SSFragmentParent {

    protected abstract int getModaleViewLayout();

    protected abstract String getModaleTitle();

    @Override
    protected int getViewLayout() {
        return getModaleViewLayout();
    }

    @Override
    protected String getNavigationBarTitle() {
        return getModaleTitle();
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getModaleViewLayout(), container, false);
    }
}
