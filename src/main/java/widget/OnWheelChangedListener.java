package widget;

/**
 * Told each time a wheel's current item changes; the values are item indexes.
 */
public interface OnWheelChangedListener {
    void onChanged(TimeWheelView wheel, int oldValue, int newValue);
}
