// Stand-in for the Google Mobile Ads SDK: media of a native ad.
package com.google.android.gms.ads;

public interface MediaContent {}
