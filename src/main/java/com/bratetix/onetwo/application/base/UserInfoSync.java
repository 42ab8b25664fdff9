package com.bratetix.onetwo.application.base;

import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.entity.WXOAuth;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.login.Oauths;
import com.bratetix.onetwo.pojo.login.User;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;

/**
 * The refresh of the signed-in user that BaseActivity and BaseFragment share.
 */
class UserInfoSync {

    static void fetch() {
        UserInfo userInfo = App.getApp().getUserInfo();
        if (userInfo == null) {
            return;
        }
        RequestParam params = new RequestParam();
        params.put("token", userInfo.token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users?", params, new HttpCallback() {
            @Override
            public void onSuccess(String msg) {
                try {
                    User user = new Gson().fromJson(msg, User.class);
                    if ("200".equals(user.getApi_code()) && save(user)) {
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Keeps the token of the current session; everything else comes from the server. The WeChat
     * binding is the oauth of type "4", the bound mobile that of type "1", the push switch is
     * switchs.push_on. The room share templates go into the app's config, where sharing reads them.
     */
    static boolean save(User user) {
        UserInfo old = App.getApp().getUserInfo();
        UserInfo info = new Gson().fromJson(new Gson().toJson(user), UserInfo.class);
        info.token = old == null ? null : old.token;
        if (user.oauths != null) {
            for (Oauths oauth : user.oauths) {
                if ("1".equals(oauth.type)) {
                    info.bindmobile = oauth.external_name;
                }
                if ("4".equals(oauth.type)) {
                    info.wxOAuth = new WXOAuth();
                    info.wxOAuth.nick = oauth.external_name;
                    info.wxOAuth.canChange = !"1".equals(oauth.force);
                }
            }
        }
        info.ispushon = user.switchs != null && "1".equals(user.switchs.push_on);
        info.totalcost = user.total_send_gift;
        App.getApp().saveUserInfo(info);
        AppConfig config = App.getApp().getAppConfig();
        if (config != null) {
            config.room_share_name = user.room_share_name;
            config.room_share_des = user.room_share_des;
            App.getApp().saveAppConfig(config);
        }
        return true;
    }
}
