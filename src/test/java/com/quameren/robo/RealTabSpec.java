// Under Robolectric only: cancels Robolectric's own shadow of android.widget.TabHost.TabSpec
// (ShadowTabSpec, whose setContent the real TabHost can't use), so the real Android code runs; no method is shadowed here.
package com.quameren.robo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
