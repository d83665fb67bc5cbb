// Stand-in for the Tenor core library's client settings: the API key.
package com.tenor.android.core.network;

import android.content.Context;

public class ApiService {
    public static class Builder {
        String apiKey = "";

        public Builder(Context context, Class<IApiClient> api) {
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }
    }
}
