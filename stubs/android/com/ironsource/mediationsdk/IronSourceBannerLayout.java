// Stand-in for the IronSource ads SDK's banner view: stays hidden, as no ad is loaded.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    public IronSourceBannerLayout(Activity activity) {
        super(activity);
        // Always hidden, since no ad is loaded.
        setVisibility(View.GONE);
    }

    /**
     * The listener is dropped, so no banner callback ever fires.
     */
    public void setBannerListener(BannerListener listener) {
    }
}
