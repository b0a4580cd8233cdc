// Stand-in for the Google Mobile Ads SDK: start-up status.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {}
