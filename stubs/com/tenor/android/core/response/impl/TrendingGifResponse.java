// Stand-in for the Tenor core library's trending answer.
package com.tenor.android.core.response.impl;

import java.util.ArrayList;
import java.util.List;

public class TrendingGifResponse {
    public List<GifsResponse.Result> results = new ArrayList<>();
}
