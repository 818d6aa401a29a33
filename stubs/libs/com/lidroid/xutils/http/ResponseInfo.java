// Stand-in for ResponseInfo (xUtils 2): the answer of a request; result holds the body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    /**
     * Only the body; the xUtils ResponseInfo also carries the status code and headers.
     */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
