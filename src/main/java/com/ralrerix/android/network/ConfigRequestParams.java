/*
 * Holds the values for a single configuration request. Every field is final except
 * isConfigRequest, which stays false until a caller sets it; ConfigFetcher reads only configUrl.
 */
package com.ralrerix.android.network;

/**
 * What a request to the configuration server carries.
 */
public class ConfigRequestParams {

    public final String serverUrl;
    public final String configUrl;
    public final String userName;
    public final String password;
    public final String projectId;
    public boolean isConfigRequest;

    public ConfigRequestParams(String serverUrl, String configUrl, String userName, String password, String projectId) {
        this.serverUrl = serverUrl;
        this.configUrl = configUrl;
        this.userName = userName;
        this.password = password;
        this.projectId = projectId;
    }
}
