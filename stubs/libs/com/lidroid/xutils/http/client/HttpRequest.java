// Stand-in for HttpRequest (xUtils 2): only its HttpMethod enum is used.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    /**
     * Only GET and POST; the xUtils enum also has PUT, DELETE and others.
     */
    public enum HttpMethod { GET, POST }
}
