/*
 * Stand-in for the Xiaomi push SDK's command message under its shrunk name: a() the command,
 * b() its arguments, c() the result code (0 done).
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class c implements Serializable {

    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    c(String command, List<String> arguments, long resultCode) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return arguments;
    }

    public long c() {
        return resultCode;
    }
}
