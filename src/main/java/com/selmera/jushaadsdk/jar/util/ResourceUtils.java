package com.selmera.jushaadsdk.jar.util;

import android.content.Context;

public class ResourceUtils {
    /**
     * The id of the host app's resource of that type and name, 0 when there is none.
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
