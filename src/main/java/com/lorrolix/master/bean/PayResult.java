package com.lorrolix.master.bean;

import java.util.Map;

/**
 * The result map of an Alipay payV2 call. resultStatus "9000" is paid, "6001" cancelled by the user.
 */
public class PayResult {
    String resultStatus;
    String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
