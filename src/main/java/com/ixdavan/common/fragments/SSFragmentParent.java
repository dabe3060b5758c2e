/*
 * Base fragment that keeps the hosting BaseActivity from onAttach, inflates the subclass's
 * getViewLayout() in onCreateView and calls construct once the view exists. On each resume it sets
 * the navigation bar's title and back button, unless the screen is modal. When isRegisterEvent()
 * returns true, it also registers with the default EventBus, and onPause undoes that. A parent
 * fragment can be stored with setParent and read back.
 */
package com.ixdavan.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdavan.common.activities.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of every screen kept in BaseActivity's historyFragment. It inflates getViewLayout(), then
 * calls construct(Bundle) once the view exists; the navigation bar takes the screen's title, with
 * a back button for a child screen.
 */
public abstract class SSFragmentParent extends Fragment {

    /**
     * This is set only in onAttach and stays null before then, so subclasses may use it from
     * onAttach on, including in construct and onResume.
     */
    protected BaseActivity activity;
    private SSFragmentParent parent;

    protected abstract int getViewLayout();

    protected abstract String getNavigationBarTitle();

    public abstract boolean isChildren();

    public void construct(Bundle savedInstanceState) {
    }

    protected boolean isRegisterEvent() {
        return false;
    }

    public boolean isModale() {
        return false;
    }

    public SSFragmentParent getParent(BaseActivity activity) {
        return parent;
    }

    public void setParent(SSFragmentParent parent) {
        this.parent = parent;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a BaseActivity, so every
        // activity hosting these fragments has to extend it.
        activity = (BaseActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getViewLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        construct(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Modal screens leave the bar as it is. A null title keeps the bar's previous title, but
        // the back button is still set from isChildren().
        if (!isModale() && activity != null && activity.getNavigationBar() != null) {
            String title = getNavigationBarTitle();
            if (title != null) {
                activity.getNavigationBar().setTitle(title);
            }
            activity.getNavigationBar().showBack(isChildren());
        }
        // The isRegistered checks stop a second resume from registering twice, which EventBus
        // rejects with an exception, and stop a pause from unregistering a subscriber that was
        // never registered.
        if (isRegisterEvent() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isRegisterEvent() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
