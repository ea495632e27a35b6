/*
 * Stand-in for the terminal firmware's build information: the stand-in terminal's hardware id,
 * firmware version and hardware configuration.
 */
package android.newland.os;

public class NlBuild {
    public static class VERSION {
        public static final String NL_HARDWARE_ID = "SA2";
        public static final String NL_FIRMWARE = "V2.1.0";
        public static final String NL_HARDWARE_CONFIG = "0000000011";
    }
}
