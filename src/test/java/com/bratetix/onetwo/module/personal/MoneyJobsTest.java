/*
 * Drives the recharge, bill, earnings, exchange and withdrawal screens the way a user would, under
 * Robolectric, and checks the outcome in the JSON state that the StandInServer keeps in
 * server.data. JUnit gives each test a new server in setUp and stops it in tearDown. A Host starts
 * the app, clicks ids, taps visible text and runs the main looper for a given number of
 * milliseconds. Helpers save the seed user as logged in. They then reach either Personal2Activity,
 * through the home's personalLL, or PersonalActivity, through the MainActivity shell, and can open
 * one of its labelled entries. Each test seeds server.data first, navigates, and then asserts both
 * the top activity and the server records that changed.
 */
package com.bratetix.onetwo.module.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayData;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.personal.balance.MyBalance2Activity;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;
import com.bratetix.onetwo.module.personal.record.BalanceRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.ExchangeActivity;
import com.bratetix.onetwo.module.personal.shouyi.MyShouYiActivity;
import com.bratetix.onetwo.module.personal.shouyi.game.GamePointFragment;
import com.bratetix.onetwo.module.personal.shouyi.record.DuiHuanRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.record.TixianRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.record.game.GameShouyiRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.record.tuiguang.TuiGuangShouyiRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.record.xingtan.XingTanShouyiRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.tuiguang.TuiGuangPointFragment;
import com.bratetix.onetwo.module.personal.shouyi.xingtan.XingTanPointFragment;
import com.bratetix.onetwo.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.onetwo.module.setting.bindwx.BindWxActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.ArrayList;
import java.util.List;

import lib.viewpager.banner.ConvenientBanner;
import standin.Host;
import standin.StandInServer;

/**
 * Jobs 64 to 69 (recharge, records, earnings, exchange): from the launcher, through the app's own
 * navigation, against the server stand-in; the billing stand-ins answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * Rebuilt for every test in setUp. Its data field is the mutable JSON that the app's requests
     * change and that the assertions read.
     */
    private StandInServer server;
    private final Host host = new Host();
    /**
     * Collects each AliPayData posted on the default EventBus while this test object is
     * registered. Only the recharge test registers.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test binds a new server on the same fixed port. Stopping it in tearDown leaves the
        // port free for the next test.
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() {
        // Only one test registers, so the check keeps tearDown usable for all the others.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        server.stop();
    }

    /**
     * Receives the Alipay result the app posts. The recharge test asserts how many arrive and
     * their success flag.
     */
    @Subscribe
    public void onAliPay(AliPayData data) {
        events.add(data);
    }

    /**
     * Returns the live first entry of users, not a copy: properties added here change what the
     * server answers, and server-side changes show here.
     */
    private JsonObject seedUser() {
        return server.data.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** Opens the app and saves the seed user, as a login does. */
    private void logIn() throws Exception {
        // The login screen is skipped. The user is written straight into the app's store, as a
        // finished login would leave it, and the userid and token are what the app sends with its
        // requests.
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        user.usernumber = "10001";
        user.nickname = "小明";
        App.getApp().saveUserInfo(user);
    }

    /** Opens the app logged in as the seed user and goes to the personal page. */
    private void toPersonalPage() throws Exception {
        logIn();
        host.click(R.id.personalLL);
        host.run(1000);
        // Asserting the page first makes a wrong screen fail here with host.describe(), not later
        // on a missing view.
        assertTrue(host.describe(), host.top() instanceof Personal2Activity);
    }

    /** Job 64: amounts from the server, a pay type, an order made, Alipay answers unpaid. */
    @Test
    public void rechargeMakesAnUnpaidOrderAndLeavesTheBalance() throws Exception {
        // Registers before any navigation, so the pay result posted after choosing Alipay is not
        // missed.
        EventBus.getDefault().register(this);
        toPersonalPage();
        host.click(R.id.balanceLL);
        assertTrue(host.describe(), host.top() instanceof MyBalance2Activity);
        host.run(1000);
        // The amount tiles come from the server, so the run of 1000 ms is needed before the tile
        // text can be found and tapped.
        assertNotNull(host.describe(), host.findText("2980"));
        host.tap("2980");
        host.click(R.id.tv_confirm);
        // Confirming shows the pay-type dialog. Clicking its aliRL row picks Alipay and makes the
        // order.
        Dialog payType = ShadowDialog.getLatestDialog();
        assertTrue(payType.isShowing());
        host.click(payType.findViewById(R.id.aliRL));
        host.run(2000);

        JsonArray charges = server.data.getAsJsonArray("charges");
        // The order just made is the last charge. The tile reads 2980 while the order stores 298,
        // so the tile text is not the paid amount.
        JsonObject order = charges.get(charges.size() - 1).getAsJsonObject();
        assertEquals("298", order.get("amount").getAsString());
        assertEquals("zfb", order.get("pay_platform").getAsString());
        assertEquals(0, order.get("status").getAsInt());
        // Exactly one pay result arrives, and it is a failed one. The balance stays at 1000 and
        // the app stays on the balance page.
        assertEquals(1, events.size());
        assertFalse(((AliPayData) events.get(0)).success);
        assertEquals("1000", seedUser().get("balance").getAsString());
        assertTrue(host.describe(), host.top() instanceof MyBalance2Activity);
    }

    /** Job 64: the week card through WeChat: an unpaid order, no result, customer service dials. */
    @Test
    public void weekCardThroughWeChatStaysUnpaid() throws Exception {
        toPersonalPage();
        host.click(R.id.balanceLL);
        // The week card opens the same pay-type dialog. No result is waited for here, so the test
        // does not register with EventBus.
        host.click(R.id.weekvipLL);
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.wxRL));
        host.run(1000);
        JsonArray charges = server.data.getAsJsonArray("charges");
        JsonObject order = charges.get(charges.size() - 1).getAsJsonObject();
        assertEquals("pay_week", order.get("pay_type").getAsString());
        assertEquals("wx", order.get("pay_platform").getAsString());
        assertEquals("30", order.get("amount").getAsString());
        assertEquals(0, order.get("status").getAsInt());
        assertTrue(host.describe(), host.top() instanceof MyBalance2Activity);
        assertEquals("1000", seedUser().get("balance").getAsString());

        host.click(R.id.tv_kefu);
        // Intents that leave the app are recorded in host.external instead of being started, so
        // the last one is the dial request from tv_kefu.
        Intent dial = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-1212", dial.getDataString());
    }

    /**
     * Opens the app logged in as the seed user, then the personal page of the MainActivity shell
     * (the host starts that shell) and its entry named label.
     */
    private Activity toPersonalEntry(String label) throws Exception {
        // Starts the MainActivity shell explicitly and gives it two seconds, so its personal tab
        // opens PersonalActivity rather than Personal2Activity.
        logIn();
        host.start(new Intent(App.getApp(), MainActivity.class), -1);
        host.run(2000);
        host.click(R.id.personalLL);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof PersonalActivity);
        tapFunction(label);
        // The extra second lets the entry's screen load its data before the caller asserts on it.
        return host.run(1000);
    }

    /**
     * Job 65: a typed amount goes to the web pay page, which the server answers unpaid; an amount
     * of ten digits is refused as too large.
     */
    @Test
    public void webRechargeOpensThePayPageThatAnswersUnpaid() throws Exception {
        toPersonalEntry("我的钱包");
        assertTrue(host.describe(), host.top() instanceof MyBalanceActivity);
        ((EditText) host.top().findViewById(R.id.et_rmb)).setText("3000000000");
        host.click(R.id.tv_confirm);
        assertEquals(host.top().getString(R.string.Balance_txt_2), ShadowToast.getTextOfLatestToast());
        ((EditText) host.top().findViewById(R.id.et_rmb)).setText("30");
        host.click(R.id.tv_confirm);
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.wxRL));
        // Choosing WeChat here opens WebActivity with a pay url instead of a native order dialog.
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        String url = host.top().getIntent().getStringExtra("url");
        // The url carries the user id and amount joined by an underscore in extra: user 10001
        // paying 30 gives extra=10001_30, along with type=weixin and amount=30.
        assertTrue(url, url.contains("w11/goto/h5pay?extra=10001_30&from=android&type=weixin&amount=30"));

        String page;
        // Reads the pay page with a plain URL stream so its text can be checked. The
        // try-with-resources block closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("未支付"));
        // After the page has been fetched, the last charge is an unpaid order of 30, and the
        // balance stays at 1000.
        JsonArray charges = server.data.getAsJsonArray("charges");
        JsonObject order = charges.get(charges.size() - 1).getAsJsonObject();
        assertEquals("30", order.get("amount").getAsString());
        assertEquals(0, order.get("status").getAsInt());
        assertEquals("1000", seedUser().get("balance").getAsString());
    }

    /**
     * Despite its name, returns the nickname of the user with this userid. It throws
     * AssertionError naming the id if there is none, so the test fails clearly.
     */
    private String friendOf(String userid) {
        for (com.google.gson.JsonElement u : server.data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userid").getAsString().equals(userid)) {
                return u.getAsJsonObject().get("nickname").getAsString();
            }
        }
        throw new AssertionError("no user " + userid);
    }

    /** A gift from one user to another, as the room's gift log keeps it. */
    private void gift(String from, String to, String name, String price) {
        JsonObject log = new JsonObject();
        // The id is the log's size plus one, so entries added in turn get 1, 2, 3 as long as none
        // are removed.
        log.addProperty("id", String.valueOf(server.data.getAsJsonArray("giftlog").size() + 1));
        log.addProperty("item_id", "1");
        log.addProperty("item_num", "1");
        log.addProperty("item_all_balance", price);
        log.addProperty("consumer_id", from);
        log.addProperty("receiver_id", to);
        // The same price fills both the sender's total and the receiver's ticket, so each side of
        // the gift shows one figure.
        log.addProperty("receiver_got_ticket", price);
        log.addProperty("giftname", name);
        log.addProperty("giftimage", "upload/gift/1.png");
        log.addProperty("created_at", "2026-12-02 20:00:00");
        server.data.getAsJsonArray("giftlog").add(log);
    }

    /** Job 66: the bill shows the charges, the gifts sent and received, and the game page. */
    @Test
    public void balanceRecordsShowChargesGiftsAndGames() throws Exception {
        // One gift is sent and one received, so the send tab and the receive tab each have a
        // distinct name to find.
        gift("10001", "10002", "玫瑰", "10");
        gift("10002", "10001", "跑车", "500");
        toPersonalPage();
        host.click(R.id.balanceLL);
        host.click(R.id.tv_bill);
        assertTrue(host.describe(), host.top() instanceof BalanceRecordActivity);
        host.run(1000);
        // The bill's first tab lists charges, and 60 comes from the server's seed charges.
        assertNotNull(host.describe(), host.findText("60"));
        host.click(R.id.tv_send);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("玫瑰"));
        assertNotNull(host.describe(), host.findText(friendOf("10002")));
        host.click(R.id.tv_receive);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("跑车"));
        host.click(R.id.tv_game);
        // The game tab's R.id.webview is a container whose first child is the WebView. The shadow
        // records the last url it loaded, ending with the saved token.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) host.top().findViewById(R.id.webview)).getChildAt(0);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().endsWith("iumobile/h5/game_bet.php?token=seedtoken10001"));
    }

    /**
     * Returns the first fragment of this type among the top activity's support fragments, or
     * throws AssertionError. The top activity must be a FragmentActivity.
     */
    private Fragment page(Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Stores point and person_verify as strings on the live seed user. With wx it appends an
     * oauths entry of type 4, and the refusal test passes wx=false to reach BindWxActivity.
     */
    private void setUpWithdrawal(String point, String verify, boolean wx) {
        JsonObject user = seedUser();
        user.addProperty("point", point);
        user.addProperty("person_verify", verify);
        if (wx) {
            JsonObject oauth = new JsonObject();
            oauth.addProperty("type", "4");
            oauth.addProperty("external_name", "wx小明");
            user.getAsJsonArray("oauths").add(oauth);
        }
    }

    /** Job 67: the points are withdrawn as money; the game earnings are exchanged and withdrawn. */
    @Test
    public void earningsAreWithdrawnAndExchanged() throws Exception {
        // 2550 points become a withdrawal of 25 and leave 50. So 2500 points are taken for 25,
        // whole units only.
        setUpWithdrawal("2550", "3", true);
        toPersonalEntry("我的收益");
        assertTrue(host.describe(), host.top() instanceof MyShouYiActivity);
        host.click(R.id.tv_lqhb);
        JsonArray withdraws = server.data.getAsJsonArray("withdraws");
        assertEquals(1, withdraws.size());
        assertEquals("25", withdraws.get(0).getAsJsonObject().get("amount").getAsString());
        assertEquals("50", seedUser().get("point").getAsString());

        // Game earnings exchanged on the game page raise the balance from the seed 1000 to 6000.
        host.click(page(GamePointFragment.class).getView().findViewById(R.id.tv_dhhb));
        assertEquals("6000", seedUser().get("balance").getAsString());
        // A withdrawal from the XingTan page adds a second record of 80 to the same withdraws
        // array.
        host.click(page(XingTanPointFragment.class).getView().findViewById(R.id.tv_lqhb));
        assertEquals(2, withdraws.size());
        assertEquals("80", withdraws.get(1).getAsJsonObject().get("amount").getAsString());
    }

    /**
     * Job 67: the earnings turned to the page of type, whose figures are asked for; the user
     * leaves and the server fails the request (it has lost the earnings): the failure comes after
     * the page has left, and must not crash the app.
     */
    private void leaveBeforeTheFiguresFail(Class<? extends Fragment> type, int position) throws Exception {
        toPersonalEntry("我的收益");
        // The earnings pages sit in the banner's ViewPager. They are switched without animation so
        // the chosen page is current at once.
        ViewPager pages = ((ConvenientBanner) host.top().findViewById(R.id.cb_banner)).getViewPager();
        // Expects an empty crash list. Inside the block, the page is made visible so it asks for
        // its figures, the server's earnings are removed so the request fails, and back leaves
        // before the reply.
        assertEquals(new ArrayList<>(), host.crashesOnceAnswered(server, () -> {
            pages.setCurrentItem(position, false);
            host.run(500);
            assertTrue(host.describe(), page(type).getUserVisibleHint());
            server.data.remove("earnings");
            host.back();
        }));
    }

    @Test
    public void gameFiguresFailingAfterLeavingDoNotCrash() throws Exception {
        // Position 1 of the banner pager holds the game page; the visibility assert inside
        // confirms it.
        leaveBeforeTheFiguresFail(GamePointFragment.class, 1);
    }

    @Test
    public void promotionFiguresFailingAfterLeavingDoNotCrash() throws Exception {
        // Position 3 holds the promotion page.
        leaveBeforeTheFiguresFail(TuiGuangPointFragment.class, 3);
    }

    /** Job 67: withdrawal refusals: identity, WeChat, mobile, and a tip for anything else. */
    @Test
    public void withdrawalRefusalsLeadToWhatIsMissing() throws Exception {
        // With person_verify 0 the first refusal is identity, so the withdraw click opens
        // IdentityActivity.
        setUpWithdrawal("2500", "0", false);
        toPersonalEntry("我的收益");
        host.click(R.id.tv_lqhb);
        assertTrue(host.describe(), host.top() instanceof IdentityActivity);
        host.back();
        // Once verified but with no WeChat oauth, the click leads to BindWxActivity instead.
        seedUser().addProperty("person_verify", "3");
        host.click(R.id.tv_lqhb);
        assertTrue(host.describe(), host.top() instanceof BindWxActivity);
        host.back();
        // Calling setUpWithdrawal again appends the WeChat oauth. An empty mobile then leads to
        // BindMobileActivity.
        setUpWithdrawal("500", "3", true);
        seedUser().addProperty("mobile", "");
        host.click(R.id.tv_lqhb);
        assertTrue(host.describe(), host.top() instanceof BindMobileActivity);
        host.back();
        seedUser().addProperty("mobile", "13800000001");
        // The focus change is delivered by hand and followed by a second of looper time, so the
        // page has had a chance to see the restored mobile before the next click.
        host.top().onWindowFocusChanged(true);
        host.run(1000);
        host.click(R.id.tv_lqhb);
        int tips = 0;
        // Counts every shown TipDialog that is still showing. Exactly one must appear, and no
        // withdrawal may be recorded, with the points still at 500.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            tips += dialog instanceof com.bratetix.onetwo.widget.pay.TipDialog && dialog.isShowing() ? 1 : 0;
        }
        assertEquals("one tip, from the page that withdrew", 1, tips);
        assertEquals(0, server.data.getAsJsonArray("withdraws").size());
        assertEquals("500", seedUser().get("point").getAsString());
    }

    /** Job 68: points exchanged for balance, and the exchange shows in its records. */
    @Test
    public void pointsAreExchangedAndRecorded() throws Exception {
        seedUser().addProperty("point", "300");
        toPersonalEntry("我的收益");
        host.click(R.id.tv_dhhb);
        assertTrue(host.describe(), host.top() instanceof ExchangeActivity);
        // Tapping 200 turns 300 points into 100 points and raises the balance from 1000 to 1020,
        // so 200 points give 20.
        host.tap("200");
        assertEquals("100", seedUser().get("point").getAsString());
        assertEquals("1020", seedUser().get("balance").getAsString());
        // A second 200 with only 100 points left is refused with a toast, and the points stay at
        // 100.
        host.tap("200");
        assertEquals("100", seedUser().get("point").getAsString());
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        host.click(R.id.tv_exchangerecord);
        assertTrue(host.describe(), host.top() instanceof DuiHuanRecordActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("200"));
    }

    /** Job 69: the withdrawal records, and the earning records within their date range. */
    @Test
    public void earningRecordsKeepToTheirDateRange() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // 60 days in milliseconds is 60 times 86400000. The L suffix keeps it in long arithmetic,
        // since 5184000000 is past the int range. Both dates use the default time zone.
        String longAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 60L * 86400000L));
        JsonArray games = server.data.getAsJsonArray("game_earnings");
        // One game entry is dated today and the other 60 days back. Only the first should fall
        // within the record screen's range.
        games.get(0).getAsJsonObject().addProperty("date", today);
        games.get(1).getAsJsonObject().addProperty("date", longAgo);
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("xingtan_earnings")) {
            e.getAsJsonObject().addProperty("date", today);
        }
        setUpWithdrawal("2000", "3", true);
        toPersonalEntry("我的收益");
        // Withdrawing 2000 points first leaves a record of 20 for the withdrawal list to show.
        host.click(R.id.tv_lqhb);
        host.click(R.id.tv_withdrawrecord);
        assertTrue(host.describe(), host.top() instanceof TixianRecordActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("20"));
        host.back();

        host.click(page(GamePointFragment.class).getView().findViewById(R.id.iv_pointrecord));
        assertTrue(host.describe(), host.top() instanceof GameShouyiRecordActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("欢乐转盘"));
        // The second game name must be absent because its entry is dated outside the range.
        assertTrue(host.findText("幸运骰子") == null);
        host.back();
        host.click(page(XingTanPointFragment.class).getView().findViewById(R.id.iv_pointrecord));
        assertTrue(host.describe(), host.top() instanceof XingTanShouyiRecordActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("阿星"));
        host.back();
        host.click(page(TuiGuangPointFragment.class).getView().findViewById(R.id.iv_pointrecord));
        assertTrue(host.describe(), host.top() instanceof TuiGuangShouyiRecordActivity);
        host.run(1000);
        // The promotion records show 8, taken from the seed data.
        assertNotNull(host.describe(), host.findText("8"));
    }

    /** Scrolls the personal page's function list until label shows, then taps it. */
    private Activity tapFunction(String label) throws Exception {
        android.support.v7.widget.RecyclerView list = host.top().findViewById(R.id.rv_function);
        // Scrolls one position at a time until the label is laid out or every position has been
        // tried. The 200 ms lets each scroll bind its rows before findText looks again.
        for (int i = 0; host.findText(label) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.run(200);
        }
        return host.tap(label);
    }
}
