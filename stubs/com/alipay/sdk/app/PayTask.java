/*
 * Stand-in for the Alipay SDK's payment call (only what the app calls). There is no payer here: by
 * default every payment comes back unpaid (resultStatus 6001). Only a test's own call
 * PayTask.payForTest(true) makes it pay: it then reports the order (trade_no taken from the order
 * string) as paid to the pay server's notify endpoint, as the real payment network would, and answers
 * 9000 when the server accepted it. payV2 blocks, so it must run off the main thread, as the app does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.xyzz.myutils.utils.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayTask {
    private static final String NOTIFY_URL = "https://api.paysvc.example/prompt/pay/notify";
    private static volatile boolean pay;

    public PayTask(Activity activity) {
    }

    /** Test hook only (nothing in the app calls it): whether the next payments go through. */
    public static void payForTest(boolean willPay) {
        pay = willPay;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (!pay) {
            return result("6001", "支付未完成");
        }
        String tradeNo = field(orderInfo, "trade_no");
        if (tradeNo == null || tradeNo.isEmpty()) {
            return result("4000", "订单信息错误");
        }
        try {
            String answer = notifyPaid(tradeNo);
            JSONObject json = new JSONObject(answer);
            if (json.optInt("errorCode", -1) == 0) {
                Map<String, String> paid = result("9000", "");
                paid.put("result", "{\"trade_no\":\"" + tradeNo + "\"}");
                return paid;
            }
            return result("4000", json.optString("msg", "订单支付失败"));
        } catch (Exception e) {
            return result("6002", "网络连接出错");
        }
    }

    private static String notifyPaid(String tradeNo) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(NetworkUtil.INSTANCE.resolve(NOTIFY_URL)).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream s = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = s.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        if (code < 200 || code >= 300) {
            throw new Exception("HTTP " + code);
        }
        return body.toString("UTF-8");
    }

    private static String field(String orderInfo, String name) {
        if (orderInfo == null) {
            return null;
        }
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static Map<String, String> result(String status, String memo) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("memo", memo);
        map.put("result", "");
        return map;
    }
}
