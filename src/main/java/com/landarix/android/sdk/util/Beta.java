package com.landarix.android.sdk.util;

import java.lang.annotation.Documented;

/**
 * Marks a public type or member whose behaviour may still change in later releases.
 */
@Documented
public @interface Beta {
}
