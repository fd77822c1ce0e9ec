/*
 * Stand-in for XPopup's OnSelectListener (the XPopup library is not served here): called with the
 * position and text of the entry picked in an attach list.
 */
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
