/*
 * The answer to a NetworkUtil request, always delivered on the main thread, and only once per
 * request.
 */
package com.gs.android.base.net.model;

import java.util.Map;

public interface BasicHttpCallback {

    /**
     * HTTP 200 with a JSON object; numbers in it are Doubles.
     */
    void onRequestSuccess(Map<String, Object> responseMap);

    /**
     * Any other answer, or none: code is the HTTP status, or -1 without one; responseMap is the
     * answer's JSON object, or null.
     */
    void onRequestFailed(int code, String message, Map<String, Object> responseMap);
}
