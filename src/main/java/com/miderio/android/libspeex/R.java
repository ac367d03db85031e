package com.miderio.android.libspeex;

public final class R
{
}
