// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served): the privacy center activity. It
// shows TCPopUpFragment first; its purposes and vendors screens list the privacy JSON's IAB purposes and features.
package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentatix.lib.privacy.models.json.privacy.Texts;

public class TCPrivacyCenter extends FragmentActivity {

    private static final int CONTAINER_ID = View.generateViewId();

    private TCPrivacyUIManager uiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        uiManager = new TCPrivacyUIManager(this);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, new TCPopUpFragment()).commit();
        }
    }

    public TCPrivacyUIManager getUiManager() {
        return uiManager;
    }

    public void popPurposesFragment() {
        showList(new PurposesFragment());
    }

    public void popVendorsFragment() {
        showList(new VendorsFragment());
    }

    private void showList(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).addToBackStack(null).commit();
    }

    /** The IAB purposes and special purposes. */
    public static class PurposesFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TCPrivacyUIManager manager = ((TCPrivacyCenter) requireActivity()).getUiManager();
            Texts texts = manager.getPrivacyJson().getTexts();
            LinearLayout list = new LinearLayout(getContext());
            list.setOrientation(LinearLayout.VERTICAL);
            list.addView(new TCCategoriesView<>(getContext(), manager.getPurposesIAB(), texts.getPopup().getPurposeTitle(), null, null, null));
            list.addView(new TCCategoriesView<>(getContext(), manager.getSpecialPurposesIAB(), texts.getPopup().getSpecialPurposeTitle(), null, null, null));
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(list);
            return scrollView;
        }
    }

    /** What the partners are given: the IAB features and special features. */
    public static class VendorsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TCPrivacyUIManager manager = ((TCPrivacyCenter) requireActivity()).getUiManager();
            Texts texts = manager.getPrivacyJson().getTexts();
            LinearLayout list = new LinearLayout(getContext());
            list.setOrientation(LinearLayout.VERTICAL);
            list.addView(new TCCategoriesView<>(getContext(), manager.getFeaturesIAB(), texts.getPopup().getFeatureTitle(), null, null, null));
            list.addView(new TCCategoriesView<>(getContext(), manager.getSpecialFeaturesIAB(), texts.getPopup().getSpecialFeatureTitle(), null, null, null));
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(list);
            return scrollView;
        }
    }
}
