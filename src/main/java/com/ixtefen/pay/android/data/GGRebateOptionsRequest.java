/*
 * Builds the parameters of a rebate options query: the builder fills one request field by field,
 * and getParams turns it into string pairs for the endpoint. String fields that were never set are
 * put into the map as null. Numeric fields that were never set go out as "0".
 */
package com.ixtefen.pay.android.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request for the rebate cards' details (their names and whether the buyer may buy them) for
 * the signed-in buyer's role.
 */
public class GGRebateOptionsRequest {
    private String appId;
    private String openId;
    private int platform;
    private String token;
    private int serverId;
    private long roleId;
    /**
     * The order of this list is kept when getParams joins it into one parameter.
     */
    private List<Long> rebateIds;
    private String locale;

    /** The request as the rebate options endpoint takes it; the context is not read. */
    public Map<String, String> getParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("open_id", openId);
        // Numbers are sent as decimal text, so an unset platform, server id or role id is sent as
        // "0".
        params.put("platform", String.valueOf(platform));
        params.put("access_token", token);
        params.put("server_id", String.valueOf(serverId));
        params.put("role_id", String.valueOf(roleId));
        // TextUtils.join calls toString on each id, so ids [3, 7] become "3,7" with no spaces.
        params.put("rebate_ids", TextUtils.join(",", rebateIds));
        params.put("locale", locale);
        return params;
    }

    /**
     * Each setter writes straight into the single request this builder holds. Build hands back
     * that same instance, so calling Build twice returns one object, and a setter called after
     * Build changes the request already handed out. Use a new builder for each request.
     */
    public static class GGRebateOptionsRequestBuilder {
        private final GGRebateOptionsRequest request = new GGRebateOptionsRequest();

        public GGRebateOptionsRequestBuilder setAppId(String appId) {
            request.appId = appId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setOpenId(String openId) {
            request.openId = openId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setPlatform(int platform) {
            request.platform = platform;
            return this;
        }

        public GGRebateOptionsRequestBuilder setToken(String token) {
            request.token = token;
            return this;
        }

        public GGRebateOptionsRequestBuilder setServerId(int serverId) {
            request.serverId = serverId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setRoleId(long roleId) {
            request.roleId = roleId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setRebateIds(List<Long> rebateIds) {
            request.rebateIds = rebateIds;
            return this;
        }

        public GGRebateOptionsRequestBuilder setLocale(String locale) {
            request.locale = locale;
            return this;
        }

        public GGRebateOptionsRequest Build() {
            return request;
        }
    }
}
