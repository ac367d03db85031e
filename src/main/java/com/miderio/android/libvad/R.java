package com.miderio.android.libvad;

public final class R
{
}
