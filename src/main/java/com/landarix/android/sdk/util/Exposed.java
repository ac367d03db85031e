package com.landarix.android.sdk.util;

import java.lang.annotation.Documented;

/**
 * Marks a type or member as part of the SDK's public API.
 */
@Documented
public @interface Exposed {
}
