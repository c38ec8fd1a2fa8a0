/*
 * Stand-in for the channel reader library's channel info (not served by any registry):
 * a() is the channel, b() the extra values packed beside it.
 */
package com.c.a.a;

import java.util.Map;

public class b {

    private final String channel;
    private final Map<String, String> extras;

    b(String channel, Map<String, String> extras) {
        this.channel = channel;
        this.extras = extras;
    }

    public String a() {
        return channel;
    }

    public Map<String, String> b() {
        return extras;
    }
}
