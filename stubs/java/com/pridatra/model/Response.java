/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the reply of a network
 * call, read by MemoryMonitor as response.status and response.body.
 */
package com.pridatra.model;

/**
 * An HTTP status and the reply text. A request that never got a reply has status 0 and the error
 * text as its body.
 */
public class Response {
    public int status;
    public String body;

    public Response(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{status=" + status + ", body=" + body + "}";
    }
}
