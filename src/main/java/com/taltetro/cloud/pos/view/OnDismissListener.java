/*
 * Callback that passes an untyped object to code reacting to a dismissal.
 */
package com.taltetro.cloud.pos.view;

public interface OnDismissListener {
        public abstract void onDismiss(Object o);
    }
