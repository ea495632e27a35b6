/*
 * Callback that reports the index of the item the user selected.
 */
package com.taltetro.cloud.pos.view;

public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }
