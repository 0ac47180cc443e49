/*
 * Process-wide singleton for account queries. isLogin always reports false and getUid returns an
 * empty string. The jump, add and token methods have empty bodies, so any LeTokenCallBaCK passed
 * to them is never invoked.
 */
package com.letv.zxing.account;

import android.app.Activity;
import android.content.Context;

/**
 * 提供帐户管理支持
 */

public class LetvAccountManager {
    /**
     * 帐户key类型定义
     */
    private static final String ACCOUNT_TYPE = "com.letv";

    private static final String AUTH_TOKEN_TYPE_LETV = "tokenTypeLetv";

    //相关属性定义
    private static final String FROM_APP_KEY = "from_witch_app";
    private static final String TAG = "LetvAccount";

    private static final String FROM_APP_VALUE_ID = "le008";

    private static LetvAccountManager mInstance = null;

    public static LetvAccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new LetvAccountManager();
        }
        return mInstance;
    }

    /**
     * Callback shape for delivering a token together with the matching uid.
     */
    public interface LeTokenCallBaCK {
        void tokenCallback(String token, String uid);
    }

    /**
     * Returns false for any context, including null, because the context is not read.
     */
    public boolean isLogin(Context context) {
        return false;
    }

    public String getUid(Context context) {
        return "";
    }

    public void jump2Account(Activity activity, boolean needjump, String url, LeTokenCallBaCK callBaCK) {

    }

    public synchronized void addAccount(final Activity activity) {

    }

    public void getToken(final Activity activity, final String url, final LeTokenCallBaCK tokencallback) {

    }
}
