// Stand-in for Google Play services: services missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {}
