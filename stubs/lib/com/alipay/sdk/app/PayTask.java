/* Stand-in for the Alipay SDK's PayTask (no Alipay here, so nothing is ever paid): payV2 always answers
 * "4000" (payment failed). Only a test may change the answer, by setting the private static field
 * resultStatus by reflection (e.g. to "9000", paid). */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "4000";

    public PayTask(Activity activity) {
    }

    /** Answers as Alipay does: resultStatus, memo and result. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("memo", "9000".equals(resultStatus) ? "处理成功" : "6001".equals(resultStatus) ? "用户中途取消" : "支付失败");
        answer.put("result", "");
        return answer;
    }
}
