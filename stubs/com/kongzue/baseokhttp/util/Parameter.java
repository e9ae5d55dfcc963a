/*
 * Stand-in for the request parameters of the kongzue BaseOkHttp library, which no registry
 * serves. The pairs are kept sorted by key, so toParameterString() gives the same k=v&k2=v2 text
 * for the same pairs whatever the order they were added in; toFormBody() is that text with the
 * values URL-encoded, as the request body.
 */
package com.kongzue.baseokhttp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class Parameter {
    private final TreeMap<String, String> parameters = new TreeMap<>();

    /**
     * A key added again replaces its earlier value.
     */
    public Parameter add(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public String toParameterString() {
        return join(false);
    }

    public String toFormBody() {
        return join(true);
    }

    private String join(boolean encode) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            String value = String.valueOf(entry.getValue());
            try {
                result.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result.toString();
    }
}
