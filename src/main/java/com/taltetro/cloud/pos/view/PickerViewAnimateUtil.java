package com.taltetro.cloud.pos.view;

import android.view.Gravity;

import com.taltetro.cloud.rpos.mobile.R;

public class PickerViewAnimateUtil {

    /**
     * Returned when no animation exists for the requested gravity.
     */
    private static final int INVALID = -1;

    /**
     * Get default animation resource for the given gravity; only bottom
     * gravity has one, any other gravity returns INVALID
     *
     * @param gravity Dialog show gravity
     * @param isInAnimation in or out anim
     * @return anim res Id
     */
    public static int getAnimationResource(int gravity, boolean isInAnimation) {
        // Gravity is matched exactly, so a combined value such as BOTTOM|CENTER_HORIZONTAL gets
        // INVALID.
        switch (gravity) {
            case Gravity.BOTTOM:
                return isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
        }
        return INVALID;
    }
}
