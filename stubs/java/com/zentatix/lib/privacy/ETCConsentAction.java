// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served): how a consent was given.
package com.zentatix.lib.privacy;

public enum ETCConsentAction {
    AcceptAll,
    RefuseAll,
    Save
}
