// Stand-in for the Google Mobile Ads SDK: container that binds a native ad to its asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headline, advertiser, body, starRating, callToAction, icon;
    private MediaView media;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setHeadlineView(View v) { headline = v; }
    public View getHeadlineView() { return headline; }
    public void setAdvertiserView(View v) { advertiser = v; }
    public View getAdvertiserView() { return advertiser; }
    public void setBodyView(View v) { body = v; }
    public View getBodyView() { return body; }
    public void setStarRatingView(View v) { starRating = v; }
    public View getStarRatingView() { return starRating; }
    public void setMediaView(MediaView v) { media = v; }
    public MediaView getMediaView() { return media; }
    public void setCallToActionView(View v) { callToAction = v; }
    public View getCallToActionView() { return callToAction; }
    public void setIconView(View v) { icon = v; }
    public View getIconView() { return icon; }
    /**
     * Here the ad is ignored, while the real view binds it to the asset views set above.
     */
    public void setNativeAd(UnifiedNativeAd ad) {}
}
