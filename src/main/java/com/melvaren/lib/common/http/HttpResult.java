/*
 * Immutable holder for one server reply, built either by parsing the JSON body or from an
 * exception raised while sending. Missing fields are replaced with defaults, so callers can read
 * status, message and data without null checks.
 */
package com.melvaren.lib.common.http;

import com.alibaba.fastjson.JSONObject;

/**
 * 描述：服务器应答 {"code":int,"status":"success|failure","message":"","data":{...}}，请求发不出去时 status 为 "exception"
 */
public class HttpResult {

    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String EXCEPTION = "exception";

    private final int code;
    private final String status;
    private final String message;
    private final String data;

    public HttpResult(int code, String status, String message, String data) {
        this.code = code;
        // A null status counts as failure, a null message becomes "" and null data becomes "{}",
        // so none of the getters returns null.
        this.status = status == null ? FAILURE : status;
        this.message = message == null ? "" : message;
        this.data = data == null ? "{}" : data;
    }

    /**
     * 应答不是上面的 JSON 时按 failure 处理，code 为 HTTP 状态码
     */
    public static HttpResult parse(int httpCode, String body) {
        try {
            JSONObject json = JSONObject.parseObject(body);
            // Only a JSON object carrying a status key is taken as a reply; anything else,
            // including a body fastjson cannot parse, falls through to the failure result below.
            if (json != null && json.containsKey("status")) {
                return new HttpResult(json.getIntValue("code"), json.getString("status"),
                        json.getString("message"), json.getString("data"));
            }
        } catch (RuntimeException ignored) {
        }
        return new HttpResult(httpCode, FAILURE, "服务器应答无法识别: " + httpCode, null);
    }

    public static HttpResult exception(Exception ex) {
        // Code -1 keeps these apart from server codes; a null exception message becomes the text
        // "null".
        return new HttpResult(-1, EXCEPTION, String.valueOf(ex.getMessage()), null);
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * JSON 文本，没有时为 "{}"
     */
    public String getData() {
        return data;
    }
}
