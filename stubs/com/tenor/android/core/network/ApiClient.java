// Stand-in for the Tenor core library's client: Retrofit on the GIF service at the tenor_server_url setting.
package com.tenor.android.core.network;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static ApiService.Builder settings = null;

    public static void init(Context context, ApiService.Builder builder) {
        settings = builder;
    }

    public static IApiClient getInstance(Context context) {
        // A new Retrofit client is built on every call, so a changed tenor_server_url setting
        // takes effect on the next call; the Tenor library instead keeps one client, made by init
        // from the builder it is given.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("tenor_server_url", "https://api.tenor.com/v1/");
        return new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build().create(IApiClient.class);
    }

    public static Map<String, String> getServiceIds(Context context) {
        return Collections.singletonMap("key", settings == null ? "" : settings.apiKey);
    }
}
