// Under Robolectric only: cancels Robolectric's own shadow of android.widget.TabHost
// (which only records each tab and makes no tab content), so the real Android code runs; no method is shadowed here.
package com.quameren.robo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
}
