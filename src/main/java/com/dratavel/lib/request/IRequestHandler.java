/*
 * Contract for any receiver of a numeric request ID plus an argument list.
 */
package com.dratavel.lib.request;

import java.util.List;

public interface IRequestHandler {
    public void handleRequest(int requestID, List<Object> args);
}
