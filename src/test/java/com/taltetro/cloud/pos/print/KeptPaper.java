package com.taltetro.cloud.pos.print;

import com.taltetro.cloud.pos.UserSteps;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/** What a test printer has been sent, kept as its paper. Not a test. */
public abstract class KeptPaper {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    void keep(byte[] bytes, int length) {
        synchronized (received) {
            received.write(bytes, 0, length);
        }
    }

    /** Everything printed so far, decoded as the app's printer charset (GBK, from the cloud's settings). */
    String text() {
        synchronized (received) {
            return new String(received.toByteArray(), Charset.forName("GBK"));
        }
    }

    /** Waits (the bytes come in on the printer's own thread) until the paper shows all parts; returns it. */
    public String awaitText(final String... parts) {
        UserSteps.waitUntil("the printer to receive " + Arrays.toString(parts), () -> {
            String paper = text();
            for (String part : parts) {
                if (!paper.contains(part)) return false;
            }
            return true;
        });
        return text();
    }
}
