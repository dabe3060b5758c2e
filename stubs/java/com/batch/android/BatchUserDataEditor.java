// Stand-in for the Batch SDK (com.batch.android, batch-sdk, not served): edits the installation's attributes,
// applied by save() unless the user has opted out.
package com.batch.android;

import java.util.HashMap;
import java.util.Map;

public class BatchUserDataEditor {

    private final Map<String, Object> changes = new HashMap<>();

    BatchUserDataEditor() {
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        changes.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, long value) {
        changes.put(key, value);
        return this;
    }

    public void save() {
        if (!Batch.optedOut) {
            Batch.User.attributes.putAll(changes);
        }
        changes.clear();
    }
}
