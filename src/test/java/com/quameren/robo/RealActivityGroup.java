// Under Robolectric only: cancels Robolectric's own shadow of android.app.ActivityGroup
// (whose getCurrentActivity ignores the LocalActivityManager), so the real Android code runs; no method is shadowed here.
package com.quameren.robo;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class RealActivityGroup extends org.robolectric.shadows.ShadowActivity {
}
