package com.lorsalix.myreader.support;

import android.content.Context;

import com.lorsalix.myreader.AppMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a whole asset; null when it is missing.
 */
public class AssetLoader {
    public static ByteBuffer load(String path, Context context) {
        Context ctx = context != null ? context : AppMain.getInstance();
        try (InputStream in = ctx.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return ByteBuffer.wrap(out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
