package com.velronor.kit;

import java.lang.ref.WeakReference;

/**
 * An object handed to the native side without keeping it alive: getObj is null once it is gone.
 */
public class WeakRef {
    public enum TYPE { TYPE_CONTEXT, TYPE_ADVIEW }

    private final WeakReference<Object> ref;
    private final TYPE type;

    public WeakRef(Object obj, TYPE type) {
        this.ref = new WeakReference<>(obj);
        this.type = type;
    }

    public Object getObj() {
        return ref.get();
    }

    public TYPE getType() {
        return type;
    }
}
