/*
 * Pairs a header map with a JSON body string; instances come only from ClientBuilder, because the
 * constructor is private.
 */
package com.fenvabex.network.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private final Map<String, String> mHeaderParams;
    private final String mBodyParams;

    private HttpRequest(Map<String, String> headerParams, String bodyParams) {
        mHeaderParams = headerParams;
        mBodyParams = bodyParams;
    }

    public Map<String, String> getHeaderParams() {
        return mHeaderParams;
    }

    public String getBodyParams() {
        return mBodyParams;
    }

    public static class ClientBuilder {
        private final Map<String, String> mHeaderParams = new HashMap<>();
        private String mBodyParams;

        public ClientBuilder addHeaderParams(String key, String value) {
            // A repeated key replaces the earlier value.
            mHeaderParams.put(key, value);
            return this;
        }

        /**
         * The JSON body.
         */
        public ClientBuilder addBodyParams(String json) {
            mBodyParams = json;
            return this;
        }

        public HttpRequest build() {
            // The builder's own map is handed over, not copied, so headers added later through the
            // same builder also appear in requests already built.
            return new HttpRequest(mHeaderParams, mBodyParams);
        }
    }
}
