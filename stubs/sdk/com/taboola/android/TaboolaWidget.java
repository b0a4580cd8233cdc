// Stand-in for the Taboola SDK: recommendation widget that fetches nothing.
package com.taboola.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TaboolaWidget extends FrameLayout {
    public TaboolaWidget(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setInterceptScroll(boolean intercept) {}

    public void fetchContent() {}
}
