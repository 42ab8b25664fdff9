/*
 * Submits a JSON payment request to PayService from the calling activity and reports the outcome
 * through a Handler. startPayment adds optional test_mode, sign_mode and pay_product fields, binds
 * to PayService if no binder is held, and hands the request to a worker thread. That thread waits
 * on bindLock until onServiceConnected stores the binder, makes its calls, clears paying and
 * unbinds. It then posts one Message whose what is the caller's code and whose obj is the result
 * string or the exception text.
 */
package com.bratetix.onetwo.llpay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.yintong.secure.service.PayService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连连支付helper
 *
 */
public class MobileSecurePayer {
	final static String TAG = "MobileSecurePayer";
	/**
	 * Monitor shared by onServiceConnected and the worker thread: the binder is stored and notify
	 * is called inside it, which wakes the worker's wait.
	 */
	Integer bindLock = 0;
	com.yintong.a.a.a_2 payService = null;
	/**
	 * Blocks a second startPayment until the worker thread finishes; the worker resets it on both
	 * the success and the exception path.
	 */
	boolean paying = false;

	Activity activity = null;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				synchronized (bindLock) {
					payService = com.yintong.a.a.a_2.a_3.a(service);
					bindLock.notify();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getLocalizedMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			payService = null;
		}
	};

	private com.yintong.a.a.b payCallback=new com.yintong.a.a.b.a_2() {

		// Starts the activity named by packageName and className with ACTION_MAIN, carrying the
		// given bundle (a new one if null) plus CallingPid; it uses the activity field, so
		// startPayment must have set it.
		@Override
		public void a(String packageName, String className, int callingPid, Bundle bundle) throws RemoteException {
			Intent intent = new Intent(android.content.Intent.ACTION_MAIN,null);
			if (bundle == null) {
				bundle = new Bundle();
			}
			try {
				/**通知 caller 侧，接口调用者的pid */
				bundle.putInt("CallingPid", callingPid);
				intent.putExtras(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.setClassName(packageName, className);
			activity.startActivity(intent);
		}

		@Override
		public void a(boolean b, String s) throws RemoteException {

		}

		@Override
		public boolean a() throws RemoteException {
			return false;
		}

	};



	/**
	 * Same as payDefault: no sign_mode and an empty pay_product.
	 */
	public boolean pay(String ztoPaySchemeStr, Handler mHandle, int actionMsg,
			Activity act,boolean isTest) {
			return startPayment(ztoPaySchemeStr, mHandle, actionMsg,
					act, "", false,isTest);
	}

	/**
	 * 使用模式1
	 * @param ztoPaySchemeStr 支付请求参数
	 * @param mHandle 支付结果处理handler
	 * @param actionMsg handler消息码
	 * @param act 当前activity
	 * @return 是否提交支付
	 */
	public boolean paySigned(String ztoPaySchemeStr,
			Handler mHandle, int actionMsg, Activity act,boolean isTest) {
		return startPayment(ztoPaySchemeStr, mHandle, actionMsg,
				act, "", true,isTest);
	}

	/**
	 * 不使用模式1提交支付
	 * @param ztoPaySchemeStr 支付请求参数
	 * @param mHandle 支付结果处理handler
	 * @param actionMsg handler消息码
	 * @param act 当前activity
	 * @return 是否提交支付
	 */
	public boolean payDefault(String ztoPaySchemeStr,
			Handler mHandle, int actionMsg, Activity act,boolean isTest) {
		return startPayment(ztoPaySchemeStr, mHandle, actionMsg,
				act, "", false,isTest);
	}

	/**
	 * 不使用模式1提交支付
	 * @param ztoPaySchemeStr 支付请求参数
	 * @param mHandle 支付结果处理handler
	 * @param actionMsg handler消息码
	 * @param act 当前activity
	 * @return 是否提交支付
	 */
	public boolean payPlain(String ztoPaySchemeStr,
			Handler mHandle, int actionMsg, Activity act,boolean isTest) {
		return startPayment(ztoPaySchemeStr, mHandle, actionMsg,
				act, "", false,isTest);
	}

	/**
	 * 支付操作接口
	 * @param ztoPaySchemeStr 请求参数
	 * @param mHandle 处理的handle
	 * @param actionMsg 处理的消息码
	 * @param act 当前activity
	 * @param plugins 写入请求参数 pay_product 的值
	 * @param bSignCheck 是否使用模式1
	 * @param isTest 是否标记测试环境
	 * @return 是否提交支付，支付进行中时返回false
	 */
	public boolean startPayment(String ztoPaySchemeStr, final Handler mHandle, final int actionMsg,
			final Activity act, String plugins, boolean bSignCheck,boolean isTest) {

		if (paying) {
			return false;
		}
		paying = true;

		String payRequest;
		// Each step reparses the string, so the flags accumulate; e.g. with isTest and bSignCheck
		// both true, {"amt":"1"} becomes an object with amt, test_mode "1", sign_mode "1" and
		// pay_product "", in JSONObject's key order.
		try {
			// 标记测试环境
			if (isTest) {
				ztoPaySchemeStr = new JSONObject(ztoPaySchemeStr).put("test_mode", "1").toString();
			}
			// 标记模式1
			if (bSignCheck) {
				ztoPaySchemeStr = new JSONObject(ztoPaySchemeStr).put("sign_mode", "1").toString();
			}
			payRequest = new JSONObject(ztoPaySchemeStr).put("pay_product", plugins).toString();
		} catch (JSONException e) {
			// Input that is not JSON is sent unchanged, without any of the added fields.
			payRequest = ztoPaySchemeStr;
			e.printStackTrace();
		}

		this.activity = act;

		//绑定支付服务
		if (payService == null) {
			// Binds through the application context; BIND_AUTO_CREATE starts the service if it is
			// not running.
			activity.getApplicationContext().bindService(new Intent(activity,PayService.class), serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		final String requestData = payRequest;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// wait for bind service success
					synchronized (bindLock) {
						// Skips waiting when a binder is already held.
						if (payService == null) {
							bindLock.wait();
						}
					}
					payService.a(payCallback);
					String resultData = payService.b(requestData);
					Log.d(TAG, ""+resultData);
					// Cleared before unbinding, so a new startPayment is accepted once the result
					// is in.
					paying = false;

					payService.b(payCallback);

					activity.getApplicationContext().unbindService(serviceConnection);

					Message msg = new Message();
					msg.what = actionMsg;
					msg.obj = resultData;
					mHandle.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
					paying = false;
					Message msg = new Message();
					msg.what = actionMsg;
					msg.obj = ex.toString();
					mHandle.sendMessage(msg);
				}
			}
		}).start();
		return true;
	}
}
