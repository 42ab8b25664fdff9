/*
 * Stand-in for the LianLian pay SDK's service (com.yintong), which no registry serves. Billing is
 * not rebuilt: every payment answers unpaid, as a user who leaves the pay screen.
 */
package com.yintong.secure.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yintong.a.a.a_2;
import com.yintong.a.a.b;

import org.json.JSONException;
import org.json.JSONObject;

public class PayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new a_2.a_3() {
            @Override
            public void a(b callback) {
            }

            @Override
            public String b(String request) {
                try {
                    return new JSONObject().put("ret_code", "1006").put("ret_msg", "用户中途取消支付操作").toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void b(b callback) {
            }
        };
    }
}
