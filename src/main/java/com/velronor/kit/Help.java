package com.velronor.kit;

import java.util.UUID;

public class Help {
    /** A new random id of 32 letters and digits. */
    public static String newUUIDString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
