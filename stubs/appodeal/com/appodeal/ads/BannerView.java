// Stand-in for the Appodeal ad SDK (an ad service, not rebuilt here): the banner's view, which
// shows a plain solid placeholder of banner height while a banner is shown.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    static final int HEIGHT_DP = 50;

    public BannerView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setMinimumHeight((int) (HEIGHT_DP * context.getResources().getDisplayMetrics().density));
        setVisibility(GONE);
    }
}
