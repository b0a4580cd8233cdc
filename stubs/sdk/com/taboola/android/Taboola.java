// Stand-in for the Taboola SDK: integration check switch.
package com.taboola.android;

public class Taboola {
    public static void verifyIntegration(boolean verify) {}
}
