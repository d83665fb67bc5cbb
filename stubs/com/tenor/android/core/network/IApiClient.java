// Stand-in for the Tenor core library's API: its trending and search calls, made with Retrofit.
package com.tenor.android.core.network;

import com.tenor.android.core.response.impl.GifsResponse;
import com.tenor.android.core.response.impl.TrendingGifResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface IApiClient {
    @GET("search")
    Call<GifsResponse> search(@QueryMap Map<String, String> serviceIds, @Query("q") String query, @Query("limit") int limit, @Query("pos") String pos);

    @GET("trending")
    Call<TrendingGifResponse> getTrending(@QueryMap Map<String, String> serviceIds, @Query("limit") int limit, @Query("pos") String pos);
}
