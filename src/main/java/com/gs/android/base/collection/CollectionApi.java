/*
 * Reports each step of the Google pay flow to the GS server as a form POST to apiHost. The call
 * returns at once: the request runs on NetworkUtil's threads, and nothing it answers reaches the
 * caller.
 */
package com.gs.android.base.collection;

import com.gs.android.base.net.Host;
import com.gs.android.base.net.NetworkUtil;
import com.gs.android.base.net.model.BasicHttpCallback;
import com.gs.android.base.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's events, sent to the GS server.
 */
public class CollectionApi {
    private static final String TAG = "CollectionApi";

    /**
     * A step of the Google pay flow: code says which step, resultCode and detail what Google or
     * the server answered.
     */
    public static void gPay(String productId, String price, String orderNo, String googleOrderId, int code, String message, int resultCode, String detail) {
        // Logs before sending, so the step shows in the log even when the request later fails.
        LogUtils.d(TAG, "gPay,code=" + code + ",message=" + message + ",resultCode=" + resultCode);
        // All values go as strings; the int code and resultCode are converted, e.g. 2 becomes "2".
        Map<String, String> params = new HashMap<>();
        params.put("product_id", productId);
        params.put("price", price);
        params.put("order_no", orderNo);
        params.put("google_order_id", googleOrderId);
        params.put("code", String.valueOf(code));
        params.put("message", message);
        params.put("result_code", String.valueOf(resultCode));
        params.put("detail", detail);
        // Sent once: a success is ignored, and a failure is only logged, not retried.
        NetworkUtil.execute(Host.apiHost, "/api/collect/gpay", params, false, new BasicHttpCallback() {
            @Override
            public void onRequestSuccess(Map<String, Object> responseMap) {
            }

            @Override
            public void onRequestFailed(int code, String message, Map<String, Object> responseMap) {
                LogUtils.e(TAG, "gPay not sent,code=" + code + ",message=" + message);
            }
        });
    }
}
