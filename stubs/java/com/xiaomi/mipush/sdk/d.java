/*
 * Stand-in for the Xiaomi push SDK's message under its shrunk name: i() the message's extra values.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class d implements Serializable {

    private final HashMap<String, String> extra;

    public d(Map<String, String> extra) {
        this.extra = new HashMap<>(extra);
    }

    public Map<String, String> i() {
        return extra;
    }
}
