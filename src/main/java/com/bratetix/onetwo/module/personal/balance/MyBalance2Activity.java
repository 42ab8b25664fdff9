/*
 * Shows a recharge screen with the user's balance, a two-column grid of recharge amounts and two
 * fixed card offers, then starts a payment for the chosen amount. afterOnCreate loads a background
 * bitmap on a pool thread, builds a default four-item grid that the server's list may replace, and
 * fills the week and month cards from app config. Results reach the main thread as EventBus events
 * (BitmapData, BalanceData, UserInfo). Picking an amount (checkPay, payWeek or payMonth) stores it
 * in payRMB, and optionally payType, before a dialog routes to wxPay or aliPay, which post to the
 * charge endpoint and hand the reply to the payment client. isSurePay, set when a method is
 * picked, makes the next onResume post a PayData event.
 */
package com.bratetix.onetwo.module.personal.balance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.llpay.MobileSecurePayer;
import com.bratetix.onetwo.llpay.PayOrder;
import com.bratetix.onetwo.module.personal.record.BalanceRecordActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.launcher.PayCard;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.LLPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.pojo.setting.BalanceItem;
import com.bratetix.onetwo.pojo.setting.BalanceListResponse;
import com.bratetix.onetwo.pojo.setting.WMCardItem;
import com.bratetix.onetwo.pojo.setting.WMCardResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;
import lib.util.NumberUtil;
import lib.util.PhoneUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBalance2Activity extends BaseActivity {
	private ImageView iv_back;
	private TextView tv_bill;
	private MyRecyclerView rv_list;
	private TextView tv_confirm;
	private TextView tv_kefu;
	private TextView tv_balance;
	private ImageView iv_bg;
	private LinearLayout weekvipLL;
	private LinearLayout monthvipLL;
	private TextView tv_weekbalance,tv_weekrmb,tv_weeksb,tv_week_ed;
	private TextView tv_monthbalance,tv_monthrmb,tv_monthsb,tv_month_ed;
	private TextView tv_weekname;
	private TextView tv_monthname;
	
	private TextView tv_daymonth;
	private TextView tv_dayweek;

	/**
	 * Created lazily by loadBitmap; onDestroy and the worker both touch it and bitmapData only
	 * while holding the activity's lock.
	 */
	private ExecutorService mExecutorService;
	private BitmapData bitmapData;
	private ArrayList<Balance> mBalances;
	private BalanceGridAdapter mAdapter;
	/**
	 * One listener per adapter position, so rebinding a row reuses its listener instead of
	 * allocating a new one; emptied in onDestroy.
	 */
	private HashMap<Integer, BalanceClickListener> mBalanceClickListeners;
	/**
	 * Half the screen width minus 20dp, e.g. 1080px at density 3 gives 540 - 60 = 480px; it sizes
	 * grid rows and the two card views.
	 */
	private int mItemSize;

	/**
	 * Shell units per unit of money; stays 10 unless app config gives a nonzero chongzhi_bili.
	 */
	private double RATE = 10;
	/**
	 * A single instance posted only as a signal that mBalances changed; it carries no data.
	 */
	private BalanceData balanceData = new BalanceData();
	private int tColorNo;
	private int tColorOn;
	private String givetxt;

	/**
	 * Reuses the caller's intent when given, so any extras on it reach this activity; otherwise a
	 * bare intent is built.
	 */
	public static void startFrom(Context context, Intent intent) {
		if (intent == null) {
			intent = new Intent(context, MyBalance2Activity.class);
		} else {
			intent.setClass(context, MyBalance2Activity.class);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mybalance2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so the @Subscribe handlers can receive events from any
		// work started during the base class setup.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		loadBitmap();
		// Must be computed before initWeekMonthSize and before the grid binds, since both read
		// mItemSize.
		mItemSize = (DisplayUtils.getDisplayMetrics(this).widthPixels / 2) - DisplayUtils.dpToPx(20, this);
		
		initWeekMonthSize();
		
		// Prefix and colors are read before initList because bindItem uses them as soon as the
		// adapter binds.
		RMB_BEFORE =getResources().getString(R.string.Balance_txt_5);
		givetxt = getResources().getString(R.string.Balance_txt_13);
		tColorOn = getResources().getColor(R.color.balance_txt_on1);
		tColorNo = getResources().getColor(R.color.balance_txt_no1);
		
		// RATE must be final before initList, since Balance(double) multiplies by it at
		// construction time.
		AppConfig appConfig = App.getApp().getAppConfig();
		if (appConfig != null) {
			if (appConfig.chongzhi_bili != 0) {
				RATE = appConfig.chongzhi_bili;
			}
		}

		initList();
		showBalance();
		loadWeekMonthCards();
	}

	@Override
	protected void onFindView(Bundle savedInstanceState) {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_bill = (TextView) findViewById(R.id.tv_bill);
		rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		tv_kefu = (TextView) findViewById(R.id.tv_kefu);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		iv_bg = (ImageView) findViewById(R.id.iv_bg);
		
		
		weekvipLL= (LinearLayout) findViewById(R.id.weekvipLL);
		monthvipLL= (LinearLayout) findViewById(R.id.monthvipLL);
		tv_weekbalance=(TextView) findViewById(R.id.tv_weekbalance);
		tv_weekrmb=(TextView) findViewById(R.id.tv_weekrmb);
		tv_weeksb=(TextView) findViewById(R.id.tv_weeksb);
		tv_week_ed=(TextView) findViewById(R.id.tv_week_ed);
		tv_monthbalance=(TextView) findViewById(R.id.tv_monthbalance);
		tv_monthrmb=(TextView) findViewById(R.id.tv_monthrmb);
		tv_monthsb=(TextView) findViewById(R.id.tv_monthsb);
		tv_month_ed=(TextView) findViewById(R.id.tv_month_ed);
		
		
		tv_weekname = (TextView) findViewById(R.id.tv_weekname);
		tv_monthname = (TextView) findViewById(R.id.tv_monthname);
		tv_daymonth = (TextView) findViewById(R.id.tv_daymonth);
		tv_dayweek = (TextView) findViewById(R.id.tv_dayweek);
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		super.onInitViews(savedInstanceState);

	}

	/**
	 * Gives both cards the same size: width = mItemSize - 30dp and height = width / 1.51; e.g. 480
	 * - 90 = 390px wide and 390 / 1.51 = 258.27, cast to 258px high.
	 */
	private void initWeekMonthSize() {
		int item_margin_space = DisplayUtils.dpToPx(30, this);

		int width=mItemSize-item_margin_space;
		LinearLayout.LayoutParams weeklp = (LinearLayout.LayoutParams) weekvipLL.getLayoutParams();		
		LinearLayout.LayoutParams monthlp = (LinearLayout.LayoutParams) monthvipLL.getLayoutParams();
		weeklp.width = width;
		weeklp.height =(int) (width/1.51f);

		weekvipLL.setLayoutParams(weeklp);

		monthlp.width =width;
		monthlp.height =(int) (width/1.51f);

		monthvipLL.setLayoutParams(monthlp);
	}
	
	@Override
	protected void onSetListener(Bundle savedInstanceState) {
		super.onSetListener(savedInstanceState);
		iv_back.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);
		tv_bill.setOnClickListener(this);
		tv_kefu.setOnClickListener(this);
		
		weekvipLL.setOnClickListener(this);
		monthvipLL.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Routes taps from every view registered in onSetListener; the two cards start the card
		// payments, tv_confirm pays for the grid selection.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_confirm:
			checkPay();
			break;
		case R.id.tv_bill:// 账单
			BalanceRecordActivity.startFrom(this,0);
			break;
		case R.id.tv_kefu:// 客服
			// Reads the phone number from app config without a null check on the config.
			PhoneUtil.dial(this, App.getApp().getAppConfig().kefu_phone_number);
			break;
			
		case R.id.weekvipLL:// 周卡
			payWeek();
			break;
		case R.id.monthvipLL:// 月卡
			payMonth();
			break;
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		clearItemListener();
		// Same lock as the worker in loadBitmap: once the executor is shut down under this lock,
		// the worker cannot store a new bitmap, and any bitmap already stored is recycled here
		// exactly once.
		synchronized (this) {
			if (mExecutorService != null) {
				mExecutorService.shutdown();
				mExecutorService.shutdownNow();
			}
			if (bitmapData != null) {
				Bitmap b = bitmapData.bitmap;
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
				bitmapData = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Decodes the background off the main thread, reusing an existing BitmapData and its bitmap
	 * when it is not recycled, so only a missing or recycled bitmap is decoded again.
	 */
	private void loadBitmap() {
		if (mExecutorService == null) {
			mExecutorService = Executors.newCachedThreadPool();
		}
		mExecutorService.submit(new Runnable() {

			@Override
			public void run() {
				BitmapData data = bitmapData;
				if (data == null) {
					data = new BitmapData();
				}
				Bitmap bitmap = data.bitmap;
				if (bitmap == null || bitmap.isRecycled()) {
					bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.chongzhi_bg);
				}
				synchronized (MyBalance2Activity.this) {
					// If onDestroy already ran, only a freshly decoded bitmap is recycled (one
					// already owned by data is left alone) and nothing is posted.
					if (mExecutorService.isShutdown()) {
						if (bitmap != null && bitmap != data.bitmap && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
						return;
					}
					data.bitmap = bitmap;
					bitmapData = data;
				}

				// Posted outside the lock; onLoadBitmap receives it on the main thread.
				EventBus.getDefault().post(data);
			}
		});
	}

	/**
	 * Skips a null or recycled bitmap, which onDestroy may have recycled before delivery.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadBitmap(BitmapData bitmapData) {
		if (bitmapData != null) {
			Bitmap b = bitmapData.bitmap;
			if (b != null && !b.isRecycled()) {
				iv_bg.setImageBitmap(b);
			}
		}
	}

	/**
	 * Default grid of 6, 10, 20 and 50 in money, each converted through RATE; with RATE 10 the
	 * shells are 60, 100, 200 and 500. The first is preselected, and queryBalanceList may replace
	 * all four.
	 */
	private void initList() {
		mBalances = new ArrayList<Balance>();
		mBalances.add(new Balance(6));
		mBalances.add(new Balance(10));
		mBalances.add(new Balance(20));
		mBalances.add(new Balance(50));
		mBalances.get(0).setSelected(true);
		mAdapter = new BalanceGridAdapter(this, mBalances);

		rv_list.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 2));
		rv_list.setAdapter(mAdapter);
		queryBalanceList();

	}

	/**
	 * Reads the cached user info directly, so it needs App to hold a non-null UserInfo.
	 */
	private void showBalance() {
		UserInfo userInfo = App.getApp().getUserInfo();
		tv_balance.setText(userInfo.balance);
	}


	@Override
	protected void onResume() {
		super.onResume();
		getSelfUserInfo();

		// The flag is cleared after each resume, so PayData is posted at most once per
		// payment-method choice.
		if (isSurePay) {
			PayData payData = new PayData();
			EventBus.getDefault().post(payData);
		}
		isSurePay = false;
	}

	/**
	 * Redraws the balance whenever any UserInfo event is posted, regardless of its contents.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoChange(UserInfo userInfo) {
		showBalance();
	}

	/**
	 * Fetches the server's recharge options; only a "200" reply with a non-empty list changes the
	 * grid, so a failure, another code or an empty list keeps the defaults, and parse errors are
	 * dropped silently.
	 */
	private void queryBalanceList() {
		String url = ApiEndpoints.API_BASE_URL + "w11/pay_give_config?";
		RequestParam param = null;
		HttpClient.getInstance().get(url, param, new HttpCallback() {
			@Override
			public void onFailure(Throwable arg0) {
				super.onFailure(arg0);
			}

			@Override
			public void onSuccess(String t) {
				try {
					Gson gson = new Gson();
					BalanceListResponse response = gson.fromJson(t, BalanceListResponse.class);
					if (response.getApi_code().equals("200")) {
						ArrayList<BalanceItem> list = response.data;
						if (list != null && list.size() != 0) {
							// Cleared and refilled in place so the adapter and click listeners
							// keep pointing at the same list object.
							mBalances.clear();
							mBalances.addAll(newBalanceList(list));
							// Posting instead of notifying directly moves the adapter refresh onto
							// the main thread through onBalanceListChange, whatever thread this
							// callback runs on.
							EventBus.getDefault().post(balanceData);
						}

					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Copies each server item as is: the String setters set rmb and shell separately with no RATE
	 * conversion, so "30" and "330" stay 30 and 330. Selection comes from each item's select flag,
	 * so zero or several items may start selected.
	 */
	private ArrayList<Balance> newBalanceList(ArrayList<BalanceItem> list) {
		ArrayList<Balance >balances = new ArrayList<Balance>();
		for (BalanceItem bi : list) {
			Balance b=new Balance();
			b.setSelected(bi.select);// 设置默认选中
			b.setGive(bi.give_balance);
			b.setRmb(bi.rmb);
			b.setShell(bi.balance);
			balances.add(b);

		}
		return balances;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBalanceListChange(BalanceData balanceData) {
		mAdapter.notifyDataSetChanged();
	}

	private WMCardResponse mWMCardResponse;

	/**
	 * Builds the card offers from app config rather than the network, copying each PayCard field
	 * into a WMCardItem; the config and both cards must be non-null.
	 */
	private void loadWeekMonthCards() {
		PayCard week = App.getApp().getAppConfig().pay_week;
		PayCard month = App.getApp().getAppConfig().pay_month;
		mWMCardResponse=new WMCardResponse();
		WMCardItem w = new WMCardItem();
		w.name = week.name;
		w.balance = week.sum;
		w.rmb = week.money;
		w.extra_total = week.give;
		w.extra_ed = week.day_add;
		w.day=week.day_sum;
		w.intr=week.intr;
		
		WMCardItem m = new WMCardItem();
		m.name = month.name;
		m.balance = month.sum;
		m.rmb = month.money;
		m.extra_total = month.give;
		m.extra_ed = month.day_add;
		m.day=month.day_sum;
		m.intr=month.intr;
		mWMCardResponse.week=w;
		mWMCardResponse.month=m;
		showWeekMonth();
	}

	/**
	 * Amount and bonus labels get the configured balance_name appended; the money fields and
	 * descriptions are shown as received.
	 */
	private void showWeekMonth() {
		tv_weekname.setText(mWMCardResponse.week.name);
		tv_weekbalance.setText(mWMCardResponse.week.balance + App.getApp().getAppConfig().balance_name);
		tv_weekrmb.setText(mWMCardResponse.week.rmb);
		tv_weeksb.setText(mWMCardResponse.week.extra_total + App.getApp().getAppConfig().balance_name);
		
		tv_monthname.setText(mWMCardResponse.month.name);
		tv_monthbalance.setText(mWMCardResponse.month.balance + App.getApp().getAppConfig().balance_name);
		tv_monthrmb.setText(mWMCardResponse.month.rmb);
		tv_monthsb.setText(mWMCardResponse.month.extra_total  + App.getApp().getAppConfig().balance_name);
		
		
		tv_dayweek.setText(mWMCardResponse.week.intr);
		tv_daymonth.setText(mWMCardResponse.month.intr);
		
	}

	/**
	 * One grid entry; being a non-static inner class it reads the activity's current RATE. Only
	 * the numeric setters keep shell and rmb linked through RATE.
	 */
	private class Balance implements Serializable{
		private double shell;
		private double rmb;
		private boolean selected;
		private String give;
		
		

		public Balance() {
		}

		/**
		 * Turns "0" into an empty string so bindItem hides the bonus label for items without a
		 * bonus.
		 */
		public String getGive() {
			if ("0".equals(give)) {
				return "";
			}
			return give;
		}

		public void setGive(String give) {
			this.give = give;
		}

		public Balance(double rmb) {
			setRmb(rmb);
		}

		public double getShell() {
			return shell;
		}

		/**
		 * Derives money from shell, e.g. 100 / 10 = 10.0 with RATE 10.
		 */
		public void setShell(long shell) {
			this.shell = shell;
			this.rmb=this.shell/RATE;
		}

		public void setShell(String shell) {
			this.shell = Double.valueOf(shell);
		}

		public double getRmb() {
			return rmb;
		}

		/**
		 * Derives shell from money, e.g. 6 * 10 = 60.0 with RATE 10.
		 */
		public void setRmb(double rmb) {
			this.rmb = rmb;
			this.shell = rmb*RATE;
		}

		public void setRmb(String rmb) {
			this.rmb = Double.valueOf(rmb);
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

	}

	/**
	 * Prefix for the money label in each grid cell, set from Balance_txt_5 in afterOnCreate.
	 */
	private String RMB_BEFORE;

	private PayTypeDialog payTypeDialog;
	/**
	 * Set by checkPay, payWeek or payMonth and read by each payment method as the "amount"
	 * parameter.
	 */
	private String payRMB;// 要支付的金额

	/**
	 * Holds the four labels of one grid cell, looked up once per inflated view.
	 */
	private class BalanceItemViewHolder extends RecyclerView.ViewHolder {
		public TextView shellText;
		public TextView rmbText;
		public TextView nameText;
		public TextView giveText;
		public BalanceItemViewHolder(View itemView) {
			super(itemView);
			shellText = (TextView) itemView.findViewById(R.id.tv_shell);
			rmbText = (TextView) itemView.findViewById(R.id.tv_rmb);
			nameText = (TextView) itemView.findViewById(R.id.tv_balancename);
			giveText = (TextView) itemView.findViewById(R.id.tv_give);
		}
	}

	/**
	 * Plugs into BaseAdapter's hooks: createViewHolder and afterBindViewHolder just forward to the
	 * typed createHolder and bindItem.
	 */
	private class BalanceGridAdapter extends BaseAdapter {

		public BalanceGridAdapter(Context context, ArrayList<Balance> list) {
			super(context, list);
		}

		@Override
		public View createItemView(ViewGroup parent, int viewType) {
			return LayoutInflater.from(getContext()).inflate(R.layout.item_blance_grid1,
					parent, false);
		}

		protected BalanceItemViewHolder createHolder(ViewGroup parent, View view, int viewType) {
			return new BalanceItemViewHolder(view);
		}

		protected void bindItem(BalanceItemViewHolder vh, int position) {
			// Forces every cell to mItemSize wide and 0.59 of that high, e.g. 480px wide gives
			// (int) 283.2 = 283px high.
			vh.itemView.getLayoutParams().width = mItemSize;
			vh.itemView.getLayoutParams().height = (int) (0.59f * mItemSize);
			vh.nameText.setText(App.getApp().getAppConfig().balance_name);
			Balance b = (Balance) getItem(position);
			// Selected cells swap all four text colors and the view's selected state so the
			// layout's selector can restyle the background.
			if (b.isSelected()) {
				vh.rmbText.setTextColor(tColorOn);
				vh.shellText.setTextColor(tColorOn);
				vh.nameText.setTextColor(tColorOn);
				vh.giveText.setTextColor(tColorOn);
				vh.itemView.setSelected(true);
			} else {
				vh.rmbText.setTextColor(tColorNo);
				vh.shellText.setTextColor(tColorNo);
				vh.nameText.setTextColor(tColorNo);
				vh.giveText.setTextColor(tColorNo);
				vh.itemView.setSelected(false);
			}

			double shell = b.getShell();
			double rmb = b.getRmb();
		
			// Both numbers use the "0" pattern; money gets the RMB_BEFORE prefix.
			vh.shellText.setText(NumberUtil.format(shell, "0"));
			vh.rmbText.setText(RMB_BEFORE + NumberUtil.format(rmb, "0"));
			if(TextUtils.isEmpty(b.getGive())){
				vh.giveText.setVisibility(View.GONE);
			}else{
				// String.replace swaps every letter n in the Balance_txt_13 text for the bonus
				// amount followed by balance_name.
				vh.giveText.setText(givetxt.replace("n", b.getGive()+App.getApp().getAppConfig().balance_name));
				vh.giveText.setVisibility(View.VISIBLE);
			}

			// The cached listener reads mBalances by position when clicked, so it follows the list
			// after it is replaced.
			vh.itemView.setOnClickListener(addItemListener(position));
		}

		@Override
		protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((BalanceItemViewHolder) holder, position);
		}

		@Override
		protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
			return createHolder(parent, view, viewType);
		}

	}

	/**
	 * Enforces single selection: clears every item, selects the one at the stored position and
	 * redraws the whole grid.
	 */
	private class BalanceClickListener implements View.OnClickListener {
		private int position;
		private Balance clickedBalance;

		public BalanceClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			clickedBalance = mBalances.get(position);
			for (Balance b : mBalances) {
				b.setSelected(false);
			}
			clickedBalance.setSelected(true);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Creates the map on first use and returns the cached listener for a position, adding one if
	 * missing.
	 */
	private BalanceClickListener addItemListener(int position) {
		if (mBalanceClickListeners == null) {
			mBalanceClickListeners = new HashMap<>();
		}
		BalanceClickListener listener = mBalanceClickListeners.get(position);
		if (listener == null) {
			listener = new BalanceClickListener(position);
			mBalanceClickListeners.put(position, listener);
		}
		return listener;
	}

	private void clearItemListener() {
		if (mBalanceClickListeners != null) {
			mBalanceClickListeners.clear();
		}
	}

	private String payType;

	/**
	 * Uses the first selected grid item; with none selected it falls back to a payRMB already
	 * stored and rejects it if empty or at least 500000. payType is reset so a grid recharge sends
	 * no paytype.
	 */
	private void checkPay() {
		payType=null;
		Balance b = null;//选中的余额，如果没有选中的，说明是自定义的充值价格
		for (Balance bb : mBalances) {
			if (bb.isSelected()) {
				b = bb;
				break;
			}
		}
		if (b == null) {
			if (TextUtils.isEmpty(payRMB)) {
				showToastShort(getResources().getString(R.string.Balance_txt_1));
				return;
			} else {
				if (Integer.parseInt(payRMB) >= 500000) {
					showToastShort(getResources().getString(R.string.Balance_txt_2));
					return;
				}
			}
		} else {
			// String.valueOf on a double yields text like "6.0" for 6, which becomes the amount
			// sent.
			payRMB = String.valueOf(b.getRmb());
		}
		// 执行充值
		showPayDialog();
	}

	// 选择充值方式dialog
	private void showPayDialog() {
		// Built once and reused; each choice sets isSurePay before starting the matching payment.
		if (payTypeDialog == null) {
			payTypeDialog = new PayTypeDialog(this);
			payTypeDialog.setListener(new PayTypeDialog.PayTypeListener() {
				@Override
				public void onWechatPay() {
					isSurePay = true;
					wxPay();
				}

				@Override
				public void onAlipay() {
					isSurePay = true;
					aliPay();
				}

			});
		}
		payTypeDialog.show();
	}

	/**
	 * Set when a payment method is chosen; read and cleared in onResume.
	 */
	private boolean isSurePay = false;// 是否点击了确定支付的标识

	/**
	 * Card payments send their own paytype and the money value taken from app config.
	 */
	private void payWeek() {
		payType="pay_week";
		payRMB = mWMCardResponse.week.rmb;
		// 执行充值
		showPayDialog();
	}

	private void payMonth() {
		payType="pay_month";
		payRMB = mWMCardResponse.month.rmb;
		// 执行充值
		showPayDialog();
	}

	private IWXAPI WXApi;
	/**
	 * Creates and registers the API object once, then asks the charge endpoint with par1 "wx" for
	 * a signed order.
	 */
	private void wxPay() {
		if (WXApi == null) {
			WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			WXApi.registerApp("YOUR_WECHAT_APP_ID");
		}
		String url = ApiEndpoints.API_BASE_URL + "w11/charge?";
		HttpClient.ActionParam param = new HttpClient.ActionParam();
		param.put("amount", payRMB);
		param.put("par1", "wx");
		param.put("par2", "android");
		if(payType!=null){
			param.put("paytype", payType);
		}

		HttpClient.getInstance().post(url, param, new HttpCallback() {
			@Override
			public void onFailure(Throwable arg0) {
				MyBalance2Activity.this.showToastShort(getResources().getString(R.string.Tip_Net_E));
			}

			@Override
			public void onSuccess(String t) {
				try {
					Gson gson = new Gson();
					WxPayResponse response = gson.fromJson(t, WxPayResponse.class);
					// Copies the signed fields from the reply into a PayReq and sends it through
					// the registered API; a non-"200" reply shows the server's message, or
					// Balance_tip_1 as the default.
					if (response.getApi_code().equals("200")) {
						PayReq r = new PayReq();
						r.appId = response.appid;
						r.partnerId =response.partnerid;
						r.prepayId = response.prepayid;
						r.nonceStr = response.noncestr;
						r.timeStamp = response.timestamp;
						r.packageValue = response.packageValue;
						r.sign =response.sign;
						WXApi.sendReq(r);
					} else {
						MyBalance2Activity.this.showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
					}
				} catch (Exception e) {
					// Any exception while parsing or building the request shows the JSON error
					// toast.
					MyBalance2Activity.this.showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
				}
			}

		});
	}

	/**
	 * Opens a web page for payment; the query is joined by hand in insertion order, e.g.
	 * extra=123_6.0&from=android&type=weixin&amount=6.0 for user 123 paying 6.0.
	 */
	private void wxH5Pay() {
		HttpClient.ActionParam param = new HttpClient.ActionParam();
		param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
		param.put("from", "android");
		param.put("type", "weixin");
		param.put("amount", payRMB);
		if(payType!=null){
			param.put("paytype", payType);
		}
		ArrayList<RequestParam.ParamKV> list = param.getParams();
		String pstr = "";
		for (int i = 0; i < list.size(); i++) {
			RequestParam.ParamKV kv = list.get(i);
			if (i == 0) {
				pstr += kv.getKey() + "=" + kv.getValue();
			} else {
				pstr += "&" + kv.getKey() + "=" + kv.getValue();
			}
		}
		Intent intent = new Intent();
		String url = ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + pstr;
		intent.putExtra("url", url);
		WebActivity.startFrom(this, intent);
	}

	/**
	 * Same charge endpoint as wxPay but with par1 "zfb"; a "200" reply opens AliPayActivity with
	 * the order data.
	 */
	private void aliPay() {
		String url = ApiEndpoints.API_BASE_URL + "w11/charge?";
		HttpClient.ActionParam param = new HttpClient.ActionParam();
		param.put("amount", payRMB);
		param.put("par1", "zfb");
		param.put("par2", "android");
		if(payType!=null){
			param.put("paytype", payType);
		}
		HttpClient.getInstance().post(url, param, new HttpCallback() {
			@Override
			public void onFailure(Throwable arg0) {
				MyBalance2Activity.this.showToastShort(getResources().getString(R.string.Tip_Net_E));
			}

			@Override
			public void onSuccess(String t) {
				try {
					Gson gson = new Gson();
					AliPayResponse response = gson.fromJson(t, AliPayResponse.class);
					if (response.getApi_code().equals("200")) {
						// Passes the stored payRMB plus the order fields from the reply as extras
						// for AliPayActivity.
						Intent intent = new Intent(MyBalance2Activity.this, AliPayActivity.class);
						intent.putExtra("price", payRMB);
						intent.putExtra("orderid", response.orderid);
						intent.putExtra("body", response.info_order);
						intent.putExtra("notifyurl", response.notify_url);
						intent.putExtra("partner", response.partner);
						intent.putExtra("private", response.private_key);
						intent.putExtra("seller", response.seller_email);
						startActivity(intent);
					} else {
						MyBalance2Activity.this.showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
					}
				} catch (Exception e) {
					MyBalance2Activity.this.showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
				}
			}

		});
	}

	/**
	 * Same hand-built web page flow as wxH5Pay with type "alipay", but it never adds paytype.
	 */
	private void aliH5Pay() {
		HttpClient.ActionParam param = new HttpClient.ActionParam();
		param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
		param.put("from", "android");
		param.put("type", "alipay");
		param.put("amount", payRMB);

		ArrayList<RequestParam.ParamKV> list = param.getParams();
		String pstr = "";
		for (int i = 0; i < list.size(); i++) {
			RequestParam.ParamKV kv = list.get(i);
			if (i == 0) {
				pstr += kv.getKey() + "=" + kv.getValue();
			} else {
				pstr += "&" + kv.getKey() + "=" + kv.getValue();
			}
		}
		Intent intent = new Intent();
		String url = ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + pstr;
		intent.putExtra("url", url);
		WebActivity.startFrom(this, intent);
	}

	/**
	 * Message code passed to payPlain and matched in mLLHandler.
	 */
	private static final int LL_PAY = 0;
	/**
	 * Created with the no-argument Handler constructor on the thread that builds the activity, so
	 * results are handled there. Code "0000" toasts success, "2008" toasts only when result_pay is
	 * PROCESSING, any other code toasts the message and code, and unparseable text toasts a
	 * failure.
	 */
	private Handler mLLHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LL_PAY:
				String strRet = (String) msg.obj;
				try {
					JSONObject object = new JSONObject(strRet);
					String code = object.optString("ret_code");
					String message = object.optString("ret_msg");
					if ("0000".equals(code)) {
						MyBalance2Activity.this.showToastShort("支付成功，交易状态码：" + code);
					} else if ("2008".equals(code)) {
						String resultPay = object.optString("result_pay");
						if ("PROCESSING".equalsIgnoreCase(resultPay)) {
							MyBalance2Activity.this.showToastShort(message + "交易状态码：" + code);
						}
					} else {
						MyBalance2Activity.this.showToastShort(message + "交易状态码：" + code);
					}
				} catch (JSONException e) {
					MyBalance2Activity.this.showToastShort("交易失败");
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Fetches a signed order for payRMB from its own endpoint, rebuilds it as a PayOrder and hands
	 * its JSON to MobileSecurePayer.
	 */
	private void llPay() {
		String url = ApiEndpoints.API_BASE_URL + "w11/charge/ll/android?";
		HttpClient.ActionParam param = new HttpClient.ActionParam();
		param.put("amount", payRMB);
		HttpClient.getInstance().post(url, param, new HttpCallback() {
			@Override
			public void onFailure(Throwable arg0) {
				MyBalance2Activity.this.showToastShort(getResources().getString(R.string.Tip_Net_E));
			}

			@Override
			public void onSuccess(String t) {
				try {
					Gson gson = new Gson();
					LLPayResponse response = gson.fromJson(t, LLPayResponse.class);
					if (response.getApi_code().equals("200")) {
						PayOrder order = new PayOrder();
						order.setApp_request(response.getApp_request());
						order.setBusi_partner(response.getBusi_partner());
						order.setDt_order(response.getDt_order());
						order.setNo_order(response.getNo_order());
						order.setInfo_order(response.getInfo_order());
						order.setName_goods(response.getName_goods());
						order.setNotify_url(response.getNotify_url());
						order.setSign_type(response.getSign_type());
						order.setValid_order(response.getValid_order());
						order.setUser_id(response.getUser_id());
						order.setMoney_order(response.getMoney_order());
						order.setRisk_item(response.getRisk_item());
						order.setOid_partner(response.getOid_partner());
						order.setSign(response.getSign());
						String orderData = gson.toJson(order);
						MobileSecurePayer msp = new MobileSecurePayer();
						// The result comes back to mLLHandler as a message whose what is LL_PAY.
						msp.payPlain(orderData, mLLHandler, LL_PAY, MyBalance2Activity.this, false);
					} else {
						MyBalance2Activity.this.showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
					}
				} catch (Exception e) {
					MyBalance2Activity.this.showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
				}
			}

		});
	}
}
