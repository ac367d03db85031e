package com.landarix.android.libphs;

public final class R {
}
