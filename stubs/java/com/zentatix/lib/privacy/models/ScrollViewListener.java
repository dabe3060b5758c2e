// Stand-in for the consent SDK (com.zentatix.lib.privacy.models, private, not served): told when a TCScrollView
// has been scrolled to its bottom.
package com.zentatix.lib.privacy.models;

public interface ScrollViewListener {

    void onBottomReached();
}
