// Stand-in for LoopView's com.weigan.loopview.OnItemSelectedListener (com.weigan:loopView, not
// served here). Only what the app's code uses: onItemSelected.
package com.weigan.loopview;

/**
 * Told the index of the item a LoopView settles on after the user scrolls it.
 */
public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
