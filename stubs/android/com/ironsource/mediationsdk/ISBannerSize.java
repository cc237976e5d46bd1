// Stand-in for the IronSource ads SDK's banner size.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    /**
     * Carries no width or height, unlike the SDK's sizes.
     */
    public static final ISBannerSize BANNER = new ISBannerSize();
}
