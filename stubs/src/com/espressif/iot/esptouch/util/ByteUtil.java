// Stand-in for Espressif's com.espressif.iot.esptouch.util.ByteUtil (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    /** The UTF-8 bytes of the text. */
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
