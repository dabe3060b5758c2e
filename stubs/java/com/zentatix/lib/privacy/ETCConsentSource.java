// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served): where a consent was given.
package com.zentatix.lib.privacy;

public enum ETCConsentSource {
    PopUp,
    PrivacyCenter
}
