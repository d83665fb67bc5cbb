// Stand-in for the Tenor core library's media of a result, by format ("GIF_TINY"...).
package com.tenor.android.core.model.impl;

import java.util.HashMap;
import java.util.Map;

public class MediaCollection {
    public Map<String, Media> formats = new HashMap<>();

    public Media get(String format) {
        return formats.get(format);
    }

    public static class Media {
        public String url;
    }
}
