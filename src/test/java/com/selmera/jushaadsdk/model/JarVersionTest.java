/*
 * Checks that JarVersion reads SDKNewJarUrl and SDKNewJarVersion from its JSON. Both are read when
 * present. Without the version key the URL is still read and the version is null. An empty,
 * non-JSON string gives a null URL rather than an exception.
 */
package com.selmera.jushaadsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JarVersionTest {
    @Test
    public void readsTheNewJarAndStopsAtAMissingKey() {
        JarVersion full = new JarVersion("{\"SDKNewJarUrl\":\"http://jar.example/a.jar\",\"SDKNewJarVersion\":\"7\"}");
        assertEquals("http://jar.example/a.jar", full.getUrl());
        assertEquals("7", full.getVersionCode());

        JarVersion partial = new JarVersion("{\"SDKNewJarUrl\":\"u\"}");
        assertEquals("u", partial.getUrl());
        assertNull(partial.getVersionCode());
        assertNull(new JarVersion("").getUrl());
    }
}
