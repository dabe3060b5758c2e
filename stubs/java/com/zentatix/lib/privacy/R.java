// Stand-in for the consent SDK's own R class (com.zentatix.lib.privacy, private, not served): its resources ship
// in the app's src/main/res (layout tc_pc_home_fragment, drawable tc_stroke_top_only), so these are the app's ids.
package com.zentatix.lib.privacy;

public final class R {

    private R() {
    }

    public static final class layout {
        public static final int tc_pc_home_fragment = com.ixdavan.common.R.layout.tc_pc_home_fragment;
    }

    public static final class drawable {
        public static final int tc_stroke_top_only = com.ixdavan.common.R.drawable.tc_stroke_top_only;
    }

    public static final class id {
        public static final int buttons_view = com.ixdavan.common.R.id.buttons_view;
        public static final int purposes_scroll_view = com.ixdavan.common.R.id.purposes_scroll_view;
        public static final int tc_categories_container = com.ixdavan.common.R.id.tc_categories_container;
        public static final int tc_center_button = com.ixdavan.common.R.id.tc_center_button;
        public static final int tc_home_layout_container = com.ixdavan.common.R.id.tc_home_layout_container;
        public static final int tc_left_button = com.ixdavan.common.R.id.tc_left_button;
        public static final int tc_right_button = com.ixdavan.common.R.id.tc_right_button;
        public static final int title_tv = com.ixdavan.common.R.id.title_tv;
    }
}
