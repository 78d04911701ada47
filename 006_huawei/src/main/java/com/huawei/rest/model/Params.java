/*
 * Collects query parameters in insertion order and joins them into a form-encoded query string,
 * with each name and value encoded as UTF-8.
 */
package com.huawei.rest.model;

import com.huawei.rest.model.exception.RestException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters in the order added, written as a URL-encoded query string.
 */
public class Params {
    /**
     * A LinkedHashMap keeps the order of first insertion; adding a name again replaces its value
     * but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public static Params create() {
        return new Params();
    }

    /**
     * Returns this, so calls can be chained after create().
     */
    public Params param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * e.g. account_id=0&range=%7B%22offset%22%3A0%7D
     */
    public String getParamsString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes before every pair but the first.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder does form encoding, so a space becomes "+"; a null value is written
                // as the text "null".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform supports, so this branch is not reached in
            // practice.
            throw new RestException("Param encoding is not supported.");
        }
        return sb.toString();
    }
}
