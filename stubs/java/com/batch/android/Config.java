// Stand-in for the Batch SDK (com.batch.android, batch-sdk, not served): the configuration given to Batch.setConfig.
package com.batch.android;

public class Config {

    final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
