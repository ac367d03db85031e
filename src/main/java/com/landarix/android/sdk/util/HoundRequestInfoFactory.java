package com.landarix.android.sdk.util;

import android.content.Context;

import com.landarix.android.fd.DefaultRequestInfoFactory;
import com.landarix.core.model.sdk.HoundRequestInfo;

/**
 * Makes request infos for searches that are built directly, outside the voice search screen.
 */
@Exposed
public class HoundRequestInfoFactory {

    private HoundRequestInfoFactory() {
    }

    /**
     * A new request info filled as the voice search screen fills its own: user id, request id,
     * time and, where known, the place.
     */
    @Exposed
    public static HoundRequestInfo getDefault(Context context) {
        return new DefaultRequestInfoFactory(context).create();
    }
}
