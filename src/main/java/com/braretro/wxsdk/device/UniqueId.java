package com.braretro.wxsdk.device;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device id: the same facts give the same id, written as a UUID.
 */
public class UniqueId {
    private final UUID id;

    UniqueId(String facts) {
        id = UUID.nameUUIDFromBytes(facts.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
