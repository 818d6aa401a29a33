// Stand-in for HttpUtils (xUtils 2): sends requests with HttpURLConnection on a worker thread, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;

    /**
     * Unlike xUtils 2, whose send returns an HttpHandler that can cancel the request and runs it
     * on a shared thread pool, this send returns nothing and starts one daemon thread per call, so
     * a request cannot be cancelled.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String query = params == null ? "" : params.getQueryString();
                    String full = query.isEmpty() ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query;
                    conn = (HttpURLConnection) new URL(full).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod(method.name());
                    if (method == HttpRequest.HttpMethod.POST) {
                        byte[] body = (params == null ? "" : params.getBodyString()).getBytes("UTF-8");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        conn.setFixedLengthStreamingMode(body.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    if (code < 200 || code > 299) {
                        fail(main, callBack, new HttpException("HTTP " + code + " " + conn.getResponseMessage(), null));
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
                    in.close();
                    final ResponseInfo<String> info = new ResponseInfo<String>(bytes.toString("UTF-8"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(info);
                        }
                    });
                } catch (Exception e) {
                    fail(main, callBack, new HttpException(e.toString(), e));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }, "HttpUtils-" + method);
        worker.setDaemon(true);
        worker.start();
    }

    private static void fail(Handler main, final RequestCallBack<String> callBack, final HttpException e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, e.getMessage());
            }
        });
    }
}
