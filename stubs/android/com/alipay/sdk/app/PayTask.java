/*
 * Stand-in for the Alipay payment SDK's PayTask (the service is not served here): payV2 reads the
 * order string; a malformed one fails (4000), a proper one is left unpaid, as when the payer
 * leaves the cashier (6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> order = new HashMap<>();
        if (orderInfo != null) {
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    order.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        Map<String, String> result = new HashMap<>();
        if (!order.containsKey("app_id") || !order.containsKey("biz_content") || !order.containsKey("sign")) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单参数错误");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
