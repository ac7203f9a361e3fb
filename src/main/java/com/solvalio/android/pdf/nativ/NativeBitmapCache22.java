package com.solvalio.android.pdf.nativ;

/**
 * Stand-in for the second JNI tile cache kept in native memory; it has the members of
 * NativeBitmapCache21. No native library ships with this build, so isNativeAvailable() answers
 * false and PageCache keeps its tiles in a TileBitmapCache.
 */
public class NativeBitmapCache22 extends NativeBitmapCache21 {
}
