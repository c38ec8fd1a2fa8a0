/*
 * Base for API clients: newRequest gives a fresh HttpRequest per call, and response stays null
 * until a subclass stores a result.
 */
package com.melvaren.lib.common.http;

/**
 * 描述：接口客户端基类，每次调用的应答存在 response 里
 */
public class BaseApiClient {

    protected HttpResult response;

    public BaseApiClient() {
    }

    protected HttpRequest newRequest() {
        return new HttpRequest();
    }

    public HttpResult getResponse() {
        return response;
    }
}
