/*
 * Hosts a stack of SSFragmentParent screens in the mainFrame container and tracks them in
 * historyFragment, whose last element is the screen on top. Push methods add a fragment over the
 * others, setFragment replaces everything, and back and backToFragment pop from the end and call
 * onResume on the exposed fragment. Every method reads the top from the list, not from the
 * fragment manager, so the two must stay in step.
 */
package com.ixdavan.common.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.sqlite.SSQueriesLibrary;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class SSActivity extends FragmentActivity {

    /**
     * Pushes use add, so every entry but the last usually stays attached underneath; code that
     * edits this public list must keep it matching the container.
     */
    public List<SSFragmentParent> historyFragment;

    public SSActivity() {
        historyFragment = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SSQueriesLibrary.open(this);

    }

    public void addFragmentToBackStackAndRemoveOther(SSFragmentParent fragmentParent, boolean withAnimation) {
        // The history must hold at least one fragment, or the top lookup throws
        // IndexOutOfBoundsException. Matching is by class name, so pushing another instance of the
        // top screen's class adds nothing but still prunes below it.
        if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragmentParent.getClass().getName())) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (withAnimation) {
                fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
            }
            fragmentTransaction.add(R.id.mainFrame, fragmentParent);
            fragmentTransaction.commit();
            historyFragment.add(fragmentParent);
        }

        Handler handler = new Handler();
        if (historyFragment.size() > 1) {
            // Example: history [A, B] plus new C gives [A, B, C]; 700 ms later A and B are
            // removed, each in its own transaction, and the list becomes [C]. The top is re-read
            // when the delay ends, so a push made meanwhile is the one kept, and
            // commitAllowingStateLoss lets this run after state is saved.
            handler.postDelayed(() -> {

                SSFragmentParent fragmentParent1 = historyFragment.get(historyFragment.size() - 1);
                for (int i = 0; i <= historyFragment.size() - 1; i++) {
                    if (i != (historyFragment.size() - 1)) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(historyFragment.get(i));
                        fragmentTransaction.commitAllowingStateLoss();

                    }
                }
                historyFragment.clear();
                historyFragment.add(fragmentParent1);
            }, 700);
        }

    }

    public void addFragmentToBackStack(SSFragmentParent fragmentParent, boolean hasToRemoveLastFragment, boolean withAnimation, boolean withVerticalAnimation) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (withAnimation) {
            if (withVerticalAnimation) {
                fragmentTransaction.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
            }
        }

        if (hasToRemoveLastFragment) {
            // With removal the new fragment takes the top's place in one transaction, so [A, B]
            // plus C gives [A, C]; the history must not be empty here.
            SSFragmentParent fragmentParent1 = historyFragment.get(historyFragment.size() - 1);
            fragmentTransaction.remove(fragmentParent1);
            historyFragment.remove(fragmentParent1);
        }
        fragmentTransaction.add(R.id.mainFrame, fragmentParent);
        fragmentTransaction.commitAllowingStateLoss();
        historyFragment.add(fragmentParent);

    }

    public void addFragmentToBackStack(SSFragmentParent fragmentParent, boolean withAnimation, boolean withVerticalAnimation) {
        addFragmentToBackStack(fragmentParent, false, withAnimation, withVerticalAnimation);
    }

    public void addFragmentToBackStack(SSFragmentParent fragmentParent, boolean withAnimation) {
        addFragmentToBackStack(fragmentParent, withAnimation, false);
    }

    public void setFragment(SSFragmentParent fragmentParent, boolean withAnimation, boolean withVerticalAnimation) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (withAnimation) {
            if (withVerticalAnimation) {
                fragmentTransaction.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }
        }
        // replace removes every fragment in mainFrame, so the history is cleared to match, leaving
        // only the new one.
        fragmentTransaction.replace(R.id.mainFrame, fragmentParent);
        fragmentTransaction.commitAllowingStateLoss();
        historyFragment.clear();
        historyFragment.add(fragmentParent);
    }

    public void setFragment(SSFragmentParent fragmentParent, boolean withAnimation) {
        setFragment(fragmentParent, withAnimation, false);
    }

    public void setFragment(SSFragmentParent fragmentParent) {
        setFragment(fragmentParent, false, false);
    }

    /**
     * return to the last fragment
     *
     * @param displayAnimation
     */
    public void back(boolean displayAnimation) {

        if (historyFragment.size() > 1) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (displayAnimation) {
                // A modal top slides out vertically; any other top uses the horizontal back
                // animations.
                if (historyFragment.get(historyFragment.size() - 1).isModale()) {
                    fragmentTransaction.setCustomAnimations(R.anim.top_translate_back, R.anim.bottom_translate_back);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
                }
            }
            fragmentTransaction.remove(historyFragment.get(historyFragment.size() - 1));
            historyFragment.remove(historyFragment.size() - 1);
            fragmentTransaction.commitAllowingStateLoss();
            if (!historyFragment.isEmpty()) {

                // Fragments under an added one are not paused, so removing the top does not resume
                // them by itself; onResume is called directly to let the exposed screen refresh.
                historyFragment.get(historyFragment.size() - 1).onResume();
            }
        } else { //close the application
            // With one screen left, back asks before finishing, filling the {{0}} placeholder in
            // exit_message with app_name.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(this.getString(R.string.exit_message).replace("{{0}}", this.getString(R.string.app_name)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        finish();
                    }).show();
        }

    }

    /**
     * return to the selected fragment
     *
     * @param fragmentName
     * @param displayAnimation
     */
    public void backToFragment(String fragmentName, boolean displayAnimation) {
        if (historyFragment.size() > 0) {
            // Matching uses the fully qualified class name, as from Screen.class.getName(); with
            // no match nothing is popped. Example: [A, B, C] back to A removes C and resumes B,
            // then removes B and resumes A, leaving [A].
            for (SSFragmentParent fragment : historyFragment) {
                if (fragment.getClass().getName().contentEquals(fragmentName)) {
                    while (true) {
                        if (historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragmentName))
                            break;

                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        if (displayAnimation) {
                            if (historyFragment.get(historyFragment.size() - 1).isModale()) {
                                fragmentTransaction.setCustomAnimations(R.anim.top_translate_back, R.anim.bottom_translate_back);
                            } else {
                                fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
                            }
                        }
                        fragmentTransaction.remove(historyFragment.get(historyFragment.size() - 1));
                        historyFragment.remove(historyFragment.size() - 1);
                        // Plain commit, unlike the other methods here, throws
                        // IllegalStateException if called after the activity's state is saved.
                        fragmentTransaction.commit();

                        //call onResume for last fragment
                        if (historyFragment.size() > 0) {
                            historyFragment.get(historyFragment.size() - 1).onResume();
                        }

                    }
                    // Breaking here is needed because the inner loop has shrunk historyFragment;
                    // continuing the for-each over it could throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        back(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Restring wraps first and ViewPump outermost, so inflation goes through the Reword
        // interceptor set up in SSApplication.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(Restring.wrapContext(newBase)));
    }

    @Override
    public Resources getResources() {
        // A fresh Restring wrapper is built on every call, so resource lookups anywhere in the
        // activity return Restring's strings.
        Context mBaseContext = Restring.wrapContext(getBaseContext());
        return mBaseContext.getResources();
    }
}
