package com.ixdavan.common.custom;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder made by GlideRequests.as(), in the place of the class that Glide's annotation
 * processor generates beside GlideRequests. Glide clones builders with Object.clone(), so every
 * builder derived from this one stays a GlideRequest.
 *
 * @param <TranscodeType> the type of the loaded resource
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
