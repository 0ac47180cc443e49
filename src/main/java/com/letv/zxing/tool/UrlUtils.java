/*
 * Builds the SSO status URL, with the target URL percent-encoded into the next_action parameter.
 */
package com.letv.zxing.tool;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

    private static final String SSO_URL_NEXT_ACTION = "&from=mobile_tv&next_action=";
    public final static String SSO_SET_STATUS = "http://sso.example/user/setUserStatus?tk=";

    public static String getSyncUserStateUrl(String url, String token) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A null or empty token leaves tk blank, giving "tk=&from=mobile_tv&next_action=…".
        if (!TextUtils.isEmpty(token)) {
            url = SSO_SET_STATUS + token + SSO_URL_NEXT_ACTION + url;
        } else {
            url = SSO_SET_STATUS + SSO_URL_NEXT_ACTION + url;
        }
        return url;
    }

}
