package com.taltetro.cloud.pos.view;

/**
 * Items shown in a picker supply their own display text through this interface.
 */
public interface IPickerViewData {
    /**
     * @return the text shown for this item in a picker
     */
    String getPickerViewText();
}
