/*
 * Tests how HttpUtil.parseResponse classifies a response body, and that DES.decrypt reverses a
 * standard JCE encryption. parse() turns the callback into a string, "ok data" for success and
 * "code message" for failure. It reads the result right after the call, so it relies on
 * parseResponse calling back before returning. The DES test encrypts with DES/CBC/PKCS5Padding,
 * uses the key bytes as the IV and Base64-encodes the result, the form decrypt is expected to
 * read.
 */
package com.selmera.jushaadsdk.jar.net;

import static org.junit.Assert.assertEquals;

import com.selmera.jushaadsdk.jar.callback.ResultCallback;
import com.selmera.jushaadsdk.jar.util.DES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpUtilTest {
    private static String parse(String body) {
        final String[] got = new String[1];
        HttpUtil.parseResponse("u", body, new ResultCallback() {
            @Override
            public void success(String data) {
                got[0] = "ok " + data;
            }

            @Override
            public void fail(int code, String errorMsg) {
                got[0] = code + " " + errorMsg;
            }
        });
        // Still null if no callback ran before parseResponse returned, and the assertions would
        // then compare against null.
        return got[0];
    }

    @Test
    public void onlyStatus2001IsSuccessAndEmptyOrBrokenBodiesFail() {
        // Only Status 2001 succeeds, and Data is passed on as raw JSON text, here "[1]".
        assertEquals("ok [1]", parse("{\"Status\":2001,\"Data\":[1]}"));
        // Any other status fails with the status itself as the code and Info as the message.
        assertEquals("2002 无", parse("{\"Status\":2002,\"Info\":\"无\"}"));
        // An empty object and an empty body both fail with code 0 and the same message. Truncated
        // JSON also fails with code 0, but with a different message.
        assertEquals("0 返回数据为空！", parse("{}"));
        assertEquals("0 返回数据为空！", parse(""));
        assertEquals("0 返回数据格式错误！", parse("{\"Status\":"));
    }

    @Test
    public void desDecryptsCbcWithTheKeyAsIv() throws Exception {
        // DES needs an 8-byte key, and the same 8 bytes serve as the IV, which matches DES's
        // 8-byte block. The 8 ASCII characters give exactly 8 bytes in UTF-8.
        byte[] key = "k3y-8byt".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        // Encoded with Android's Base64 DEFAULT flags, the same encoding the decrypt side is
        // expected to read.
        String sealed = android.util.Base64.encodeToString(cipher.doFinal("广告数据".getBytes(StandardCharsets.UTF_8)), android.util.Base64.DEFAULT);
        assertEquals("广告数据", DES.decrypt(sealed, "k3y-8byt"));
    }
}
