package com.ixdavan.common.custom;

import com.bumptech.glide.request.RequestOptions;

/**
 * Options of the app's Glide requests, in the place of the class that Glide's annotation processor
 * generates beside GlideRequests (no @GlideExtension adds options, so it only narrows the type).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    public GlideOptions() {
        super();
    }
}
