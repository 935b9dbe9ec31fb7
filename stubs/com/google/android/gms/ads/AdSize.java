// Stand-in for the ad library's banner sizes: only the size that MainActivity asks for.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
