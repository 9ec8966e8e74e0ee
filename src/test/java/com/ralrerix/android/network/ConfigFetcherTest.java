/*
 * Fetches from the local configuration server process and checks both the returned text, parsed as
 * JSON, and isSuccessful: a stored id comes back, an unknown id or a refused user comes back as
 * the server's error JSON marked failed, and a relative address works once the network manager has
 * a base URL.
 */
package com.ralrerix.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrerix.android.ConfigServerProcess;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {

    private static ConfigFetcher fetcher(String url) {
        // Only the second argument, the URL, varies; the others stay empty.
        return new ConfigFetcher(new ConfigRequestParams("", url, "", "", ""), RuntimeEnvironment.getApplication());
    }

    @Test
    public void aStoredConfigurationComesBack() throws Exception {
        ConfigFetcher fetcher = fetcher(ConfigServerProcess.configUrl("phone"));
        JSONObject config = new JSONObject(fetcher.fetch());
        assertTrue(fetcher.isSuccessful());
        assertEquals("phone", config.getString("configurationId"));

        // wsam, wsuid and wspwd ride in the configuration URL's query; the server takes demo with
        // secret and answers wrong with status 401.
        ConfigFetcher withUser = fetcher(ConfigServerProcess.configUrl("tablet") + "&wsam=2&wsuid=demo&wspwd=secret");
        assertTrue(new JSONObject(withUser.fetch()).getBoolean("tablet"));
        assertTrue(withUser.isSuccessful());
    }

    @Test
    public void errorsComeBackFailedWithTheServersMessage() throws Exception {
        ConfigFetcher unknown = fetcher(ConfigServerProcess.configUrl("missing"));
        assertEquals("Unknown configuration: missing", new JSONObject(unknown.fetch()).getString("message"));
        assertFalse(unknown.isSuccessful());

        ConfigFetcher badUser = fetcher(ConfigServerProcess.configUrl("phone") + "&wsam=2&wsuid=demo&wspwd=wrong");
        JSONObject error = new JSONObject(badUser.fetch());
        assertFalse(badUser.isSuccessful());
        assertEquals(401, error.getInt("status"));
    }

    @Test
    public void relativeAddressesResolveAgainstTheConnectionServer() throws Exception {
        String base = ConfigServerProcess.baseUrl();
        NetworkManager.getInstance().initialize(null, base);
        try {
            ConfigFetcher fetcher = fetcher("config?taskContentType=JSON&configurationID=phone");
            assertEquals("phone", new JSONObject(fetcher.fetch()).getString("configurationId"));
        } finally {
            // Reset in finally so the base URL set on the singleton does not reach other tests,
            // even after a failed assertion.
            NetworkManager.getInstance().reset();
        }
    }
}
