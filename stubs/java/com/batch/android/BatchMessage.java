// Stand-in for the Batch SDK (com.batch.android, batch-sdk, not served): an in-app message carried by a push.
package com.batch.android;

public class BatchMessage {

    final String payload;

    BatchMessage(String payload) {
        this.payload = payload;
    }
}
