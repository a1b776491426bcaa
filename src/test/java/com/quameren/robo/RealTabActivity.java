// Under Robolectric only: cancels Robolectric's own shadow of android.app.TabActivity
// (whose getTabHost returns a TabHost outside the layout), so the real Android code runs; no method is shadowed here.
package com.quameren.robo;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class RealTabActivity extends org.robolectric.shadows.ShadowActivity {
}
