/*
 * Stand-in for the Alipay SDK (com.alipay.sdk), which no registry serves. Billing is not
 * rebuilt: every payment answers unpaid, as a user who leaves the pay screen.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays one order. payV2 blocks until the pay screen closes, so it is called off the main thread.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /** The result: resultStatus "6001" (cancelled by the user), result "" and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
