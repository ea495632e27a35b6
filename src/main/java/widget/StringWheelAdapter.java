package widget;

import java.util.ArrayList;

/**
 * Gives a wheel the texts of a list of DateObject entries; length is the number of entries shown.
 */
public class StringWheelAdapter {

    private ArrayList<DateObject> list;
    private int length;

    public StringWheelAdapter(ArrayList<DateObject> list, int length) {
        this.list = list;
        this.length = length;
    }

    public int getItemsCount() {
        return length;
    }

    public String getItem(int index) {
        if (index >= 0 && index < length && index < list.size()) {
            return list.get(index).getListItem();
        }
        return null;
    }
}
