// Stands in, under Robolectric only, for android.app.LocalActivityManager, whose startActivity
// goes through ActivityThread.startActivityNow, which Robolectric's ActivityThread can't run. It
// makes each child activity with Robolectric's ActivityController, with the group as its parent,
// so a TabActivity hosts whole activities as tabs as it does on a device.
package com.quameren.robo;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerHost {
    /**
     * The group activity given to the constructor; each child gets it as mParent.
     */
    private Activity parent;
    /**
     * Child controllers by tab id. Insertion order is kept, so stop and destroy visit the children
     * in the order they were first started.
     */
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    /**
     * Id of the child last started, or null before the first start and after dispatchDestroy.
     */
    private String currentId;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        // singleMode is not used: children are kept per id and a started id is never replaced.
        this.parent = parent;
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> c = children.get(id);
        // Starting the current tab again returns its window with no lifecycle change.
        if (c != null && id.equals(currentId)) {
            return c.get().getWindow();
        }
        // Pauses the outgoing child before the next one is created or resumed, as a tab switch
        // does.
        if (currentId != null) {
            children.get(currentId).pause();
        }
        if (c == null) {
            Class<? extends Activity> cls;
            try {
                // The intent must name an explicit component, as intents built with a class do.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            c = Robolectric.buildActivity(cls, intent).create();
            try { // the child belongs to the group: its startActivity goes through the group
                // Set after create, so onCreate runs without a parent, but before start and
                // resume.
                java.lang.reflect.Field f = Activity.class.getDeclaredField("mParent");
                f.setAccessible(true);
                f.set(c.get(), parent);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            // postCreate(null) completes creation with no saved state. The child is stored only
            // after this, so a failure leaves no entry.
            c.start().postCreate(null);
            children.put(id, c);
        }
        currentId = id;
        // Both a newly built child and a previously paused one are resumed here.
        c.resume();
        return c.get().getWindow();
    }

    @Implementation protected Activity getCurrentActivity() { return currentId == null ? null : children.get(currentId).get(); }
    @Implementation protected String getCurrentId() { return currentId; }
    @Implementation protected Activity getActivity(String id) { ActivityController<?> c = children.get(id); return c == null ? null : c.get(); }
    @Implementation protected void dispatchCreate(Bundle state) { }
    /**
     * Nothing of the children is saved.
     */
    @Implementation protected Bundle saveInstanceState() { return null; }
    /**
     * Resume and pause reach only the current child, while stop and destroy reach every child.
     */
    @Implementation protected void dispatchResume() { if (currentId != null) children.get(currentId).resume(); }
    @Implementation protected void dispatchPause(boolean finishing) { if (currentId != null) children.get(currentId).pause(); }
    @Implementation protected void dispatchStop() { for (ActivityController<?> c : children.values()) c.stop(); }
    /**
     * Clearing the map means a later startActivity with the same id creates a new activity.
     */
    @Implementation protected void dispatchDestroy(boolean finishing) { for (ActivityController<?> c : children.values()) c.destroy(); children.clear(); currentId = null; }
    @Implementation protected void removeAllActivities() { dispatchDestroy(true); }
}
