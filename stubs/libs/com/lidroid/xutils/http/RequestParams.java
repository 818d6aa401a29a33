// Stand-in for RequestParams (xUtils 2): query-string and form-body parameters, URL-encoded as UTF-8.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Only text parameters are kept here; the xUtils 2 class also takes headers and file parts, which
 * this stub lacks.
 */
public class RequestParams {
    private final StringBuilder query = new StringBuilder();
    private final StringBuilder body = new StringBuilder();

    public void addQueryStringParameter(String name, String value) {
        append(query, name, value);
    }

    public void addBodyParameter(String name, String value) {
        append(body, name, value);
    }

    public String getQueryString() {
        return query.toString();
    }

    public String getBodyString() {
        return body.toString();
    }

    private static void append(StringBuilder sb, String name, String value) {
        try {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
