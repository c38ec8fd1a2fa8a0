/*
 * Collects form parameters through chained addParam calls into one HttpParams instance and
 * delegates post to it, returning its HttpResult.
 */
package com.melvaren.lib.common.http;

/**
 * 描述：一次表单 POST 请求，格式同 HttpParams
 */
public class HttpRequest {

    private final HttpParams params = new HttpParams();

    public HttpRequest addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public HttpResult post(String url) {
        return params.post(url);
    }
}
