// Stand-in for the Tenor core library's search answer.
package com.tenor.android.core.response.impl;

import java.util.ArrayList;
import java.util.List;

public class GifsResponse {
    public List<Result> results = new ArrayList<>();

    public static class Result {
        public String title;
        @com.google.gson.annotations.SerializedName("media")
        public List<com.tenor.android.core.model.impl.MediaCollection> medias = new ArrayList<>();
    }
}
