// Stand-in for HttpException (xUtils 2): a failed request (network error or non-2xx status).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    /**
     * No status code is kept, unlike xUtils, whose HttpException offers getExceptionCode.
     */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
