/*
 * Drives the shop and personal screens under Robolectric through Host, which starts the app,
 * clicks and taps views and advances time. A StandInServer answers the app's requests from a
 * JsonObject that tests seed beforehand and inspect afterwards. Each test gets a new server in
 * setUp, logs in by saving a UserInfo, and navigates through MainActivity or the home shell. It
 * then acts and asserts on both the top activity and server.data. Helpers own and addAddress write
 * records straight into server.data before the screens load, so each test runs in the order seed,
 * navigate, act, check.
 */
package com.bratetix.onetwo.module.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.lianghao.LiangHaoBuyActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.personal.Personal2Activity;
import com.bratetix.onetwo.module.personal.PersonalActivity;
import com.bratetix.onetwo.module.personal.lianghao.MyLiangHaoActivity;
import com.bratetix.onetwo.module.personal.shouhuoaddress.ShouHuoAddressActivity;
import com.bratetix.onetwo.module.personal.wawa.FaHuoActivity;
import com.bratetix.onetwo.module.personal.wawa.FaHuoListFragment;
import com.bratetix.onetwo.module.personal.wawa.MyWaWaActivity;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.onetwo.module.shop.wawa.detail.WaWaDetailActivity;
import com.bratetix.onetwo.module.vip.VipBuyActivity;
import com.bratetix.onetwo.module.zuojia.ZuoJiaBuyActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import lib.pulllayout.PullLayout;
import lib.wheelview.one.widget.WheelView;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 70 to 77 (mounts, pretty numbers, VIP, my mounts and numbers, dolls, the doll shop and the
 * shipping address): from the launcher, through the app's own navigation, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * Created in setUp on the fixed StandInServer.PORT and stopped in tearDown, which frees the
     * port for the next test's server.
     */
    private StandInServer server;
    /**
     * Shared by helpers and tests; assertions about screens pass host.describe() as their message,
     * so a failure shows what was on screen.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Picks a user by position in the seeded users array, not by userid; tests set and check
     * balance and point on user(0) through this object.
     */
    private JsonObject user(int i) {
        return server.data.getAsJsonArray("users").get(i).getAsJsonObject();
    }

    /** The nickname of user 10002, that purchases can be made for (the room's seed has one). */
    private String friend() {
        // Scans the users array for userid 10002; if the seed lacks it, the AssertionError fails
        // the test before any screen opens.
        for (com.google.gson.JsonElement u : server.data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userid").getAsString().equals("10002")) {
                return u.getAsJsonObject().get("nickname").getAsString();
            }
        }
        throw new AssertionError("no user 10002");
    }

    private void logIn() throws Exception {
        // Starts the app at its home screen first, then stores a UserInfo for 10001 through App so
        // later screens find a signed-in user.
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        user.usernumber = "10001";
        user.nickname = "小明";
        App.getApp().saveUserInfo(user);
    }

    /** Opens the app logged in, then the shop of the MainActivity shell (the host starts it) on tab. */
    private Activity toShop(int tab) throws Exception {
        // Waits 2000 ms after starting MainActivity so its first screen is up before shopLL is
        // clicked; tab is a view id such as R.id.tv_zuojia, and what host.run gives after a
        // further 1000 ms is returned.
        logIn();
        host.start(new Intent(App.getApp(), MainActivity.class), -1);
        host.run(2000);
        host.click(R.id.shopLL);
        assertTrue(host.describe(), host.top() instanceof ShopActivity);
        host.click(tab);
        return host.run(1000);
    }

    /** Job 70: a mount bought for another user, looked up by number, paid from the balance. */
    @Test
    public void mountIsBoughtForAnotherUser() throws Exception {
        String friend = friend();
        toShop(R.id.tv_zuojia);
        host.tap("单车");
        assertTrue(host.describe(), host.top() instanceof ZuoJiaBuyActivity);
        // otherLL switches the purchase to another user; the number typed is confirmed by
        // otherokLL, and tv_nick must then show the nickname found by friend().
        host.click(R.id.otherLL);
        ((EditText) host.top().findViewById(R.id.et_usernumber)).setText("10002");
        host.click(R.id.otherokLL);
        assertTrue(host.describe(), ((android.widget.TextView) host.top().findViewById(R.id.tv_nick)).getText().toString().equals(friend));
        host.click(R.id.tv_submit);
        // user(0)'s balance drops to 900 while the new user_horses record belongs to 10002, so the
        // buyer pays and the friend owns the mount.
        assertEquals("900", user(0).get("balance").getAsString());
        JsonArray owned = server.data.getAsJsonArray("user_horses");
        assertEquals("10002", owned.get(0).getAsJsonObject().get("userid").getAsString());
        assertTrue(host.describe(), host.top() instanceof ShopActivity);
    }

    /** Job 70: a balance short of the price is refused and nothing is owned. */
    @Test
    public void mountIsRefusedWhenTheBalanceIsShort() throws Exception {
        // 999 is short of this mount's price, so the toast is expected while the balance, the
        // empty user_horses and the buy screen all stay as they were.
        user(0).addProperty("balance", "999");
        toShop(R.id.tv_zuojia);
        host.tap("跑车");
        host.click(R.id.tv_submit);
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertEquals("999", user(0).get("balance").getAsString());
        assertEquals(0, server.data.getAsJsonArray("user_horses").size());
        assertTrue(host.describe(), host.top() instanceof ZuoJiaBuyActivity);
    }

    /** Job 71: pretty numbers filtered by digits and price, searched, and one bought. */
    @Test
    public void prettyNumbersAreFilteredSearchedAndBought() throws Exception {
        // Enough for the purchase at the end: 10000 less the asserted 4800 left means 5200 is
        // charged for 1314520.
        user(0).addProperty("balance", "10000");
        toShop(R.id.tv_lianghao);
        // 666666 is listed before any filter; the digit-count choice tv_5 must drop it and keep
        // 88888, and the price choice tv_1 must then drop 88888 and keep 12345.
        assertNotNull(host.describe(), host.findText("666666"));
        host.click(R.id.sizeLL);
        // Each filter opens a PopupWindow; the latest one is taken from the application's shadow
        // and the option is clicked inside its content view.
        PopupWindow sizes = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(sizes.getContentView().findViewById(R.id.tv_5));
        assertNull(host.describe(), host.findText("666666"));
        assertNotNull(host.describe(), host.findText("88888"));
        host.click(R.id.priceLL);
        PopupWindow prices = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(prices.getContentView().findViewById(R.id.tv_1));
        assertNull(host.describe(), host.findText("88888"));
        assertNotNull(host.describe(), host.findText("12345"));

        EditText search = host.top().findViewById(R.id.et_search);
        search.setText("1314");
        // Sending the search action through onEditorAction runs the screen's search as the
        // keyboard would; the 1000 ms run lets the results arrive.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1000);
        assertNull(host.describe(), host.findText("12345"));
        host.tap("1314520");
        assertTrue(host.describe(), host.top() instanceof LiangHaoBuyActivity);
        host.click(R.id.tv_submit);
        assertEquals("1314520", server.data.getAsJsonArray("user_haoma").get(0).getAsJsonObject().get("haoma").getAsString());
        assertEquals("4800", user(0).get("balance").getAsString());
    }

    /** Job 72: VIP types and privileges; a tier bought from the balance sets the VIP time. */
    @Test
    public void vipIsBought() throws Exception {
        toShop(R.id.tv_vip);
        // The default VIP type shows the shorter privilege text; tv_zise switches to the type
        // whose privileges add a third item.
        assertNotNull(host.describe(), host.findText("专属标识，签到双倍"));
        host.click(R.id.tv_zise);
        assertNotNull(host.describe(), host.findText("专属标识，签到双倍，进场特效"));
        host.tap("月度超级会员");
        host.click(R.id.tv_kaitong);
        assertTrue(host.describe(), host.top() instanceof VipBuyActivity);
        host.click(R.id.tv_submit);
        assertEquals("100", user(0).get("balance").getAsString());
        // vip_util is in seconds, so it is compared with the current time divided by 1000; for
        // example 2,592,000 seconds ahead over 86400 gives 30, and rounding absorbs the seconds
        // that pass while the test runs.
        long days = Math.round((user(0).get("vip_util").getAsLong() - System.currentTimeMillis() / 1000) / 86400.0);
        assertEquals(30, days);
    }

    /** Opens the app logged in, then the personal page of the MainActivity shell and its entry. */
    private Activity toPersonalEntry(String label) throws Exception {
        // Unlike toMyDolls, it starts MainActivity first, whose personalLL leads to
        // PersonalActivity rather than Personal2Activity; the entry is then found by label through
        // tapFunction.
        logIn();
        host.start(new Intent(App.getApp(), MainActivity.class), -1);
        host.run(2000);
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof PersonalActivity);
        tapFunction(label);
        return host.run(1000);
    }

    /** An item of the seed user, owned until a day from now. */
    private JsonObject own(String collection, String key, String value, String infoKey, JsonObject info) {
        JsonObject mine = new JsonObject();
        // The id is the collection's size plus one, for example "1" for an empty collection, so it
        // follows the records already there.
        mine.addProperty("id", String.valueOf(server.data.getAsJsonArray(collection).size() + 1));
        mine.addProperty("userid", "10001");
        mine.addProperty(key, value);
        // Added inactive, so a test can see a tap switch active to 1.
        mine.addProperty("active", 0);
        // Expiry is one day and one minute from now, in yyyy-MM-dd HH:mm:ss, so more than a full
        // day remains while the test runs.
        mine.addProperty("expiration", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(System.currentTimeMillis() + 86400000L + 60000L)));
        // The item's catalogue entry is nested under infoKey, as horse or haoma_info.
        mine.add(infoKey, info);
        // The returned object is the very one added to server.data, so later checks on it read the
        // stored record.
        server.data.getAsJsonArray(collection).add(mine);
        return mine;
    }

    /** Job 73: a mount of mine is made active, then renewed from the balance. */
    @Test
    public void myMountIsActivatedAndRenewed() throws Exception {
        // The first mount of the first seeded group is nested in the owned record, which is stored
        // with horse_id 1.
        JsonObject horse = server.data.getAsJsonArray("horsegroups").get(0).getAsJsonObject()
                .getAsJsonArray("horses").get(0).getAsJsonObject();
        JsonObject mine = own("user_horses", "horse_id", "1", "horse", horse);
        toPersonalEntry("我的座驾");
        assertTrue(host.describe(), host.top() instanceof MyZuoJiaActivity);
        host.tap("单车");
        // active is read from the stored record itself, so the tap must have changed that record
        // in place.
        assertEquals(1, mine.get("active").getAsInt());
        host.click(R.id.tv_plus);
        assertEquals("900", user(0).get("balance").getAsString());
        // Renewal leaves a single user_horses record, and 31 is expected on screen for the item
        // that had one day left.
        assertEquals(1, server.data.getAsJsonArray("user_horses").size());
        assertNotNull(host.describe(), host.findText("31"));
    }

    /** Job 74: a pretty number of mine is made active, then renewed from the balance. */
    @Test
    public void myPrettyNumberIsActivatedAndRenewed() throws Exception {
        // The fifth seeded pretty number is nested as haoma_info under the owned number 52013.
        JsonObject haoma = server.data.getAsJsonArray("haoma").get(4).getAsJsonObject();
        JsonObject mine = own("user_haoma", "haoma", "52013", "haoma_info", haoma);
        toPersonalEntry("我的靓号");
        assertTrue(host.describe(), host.top() instanceof MyLiangHaoActivity);
        host.tap("52013");
        assertEquals(1, mine.get("active").getAsInt());
        host.click(R.id.tv_plus);
        // The renewal is paid from the balance, leaving 500.
        assertEquals("500", user(0).get("balance").getAsString());
        assertNotNull(host.describe(), host.findText("31"));
    }

    /** Job 75: the doll shop from Main2's tab; an item checks points, then the address, then the postage. */
    @Test
    public void dollShopItemChecksPointsAddressThenPostage() throws Exception {
        // Without starting MainActivity, the home shell's foundLL leads to WaWaShopActivity, and
        // later its personalLL leads to Personal2Activity.
        logIn();
        host.click(R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof WaWaShopActivity);
        host.run(1000);
        host.tap("大熊抱枕");
        assertTrue(host.describe(), host.top() instanceof WaWaDetailActivity);
        host.run(1000);
        // With the seeded points too low, buying shows PointNotEnoughDialog; it is dismissed
        // before the points are raised to 600.
        host.click(R.id.tv_buy);
        Dialog points = ShadowDialog.getLatestDialog();
        assertTrue(points instanceof com.bratetix.onetwo.module.shop.wawa.jifen.PointNotEnoughDialog);
        points.dismiss();

        user(0).addProperty("point", "600");
        // With enough points but no saved address, confirming leads to ShouHuoAddressActivity, and
        // back returns to the detail screen.
        host.click(R.id.tv_buy);
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        assertTrue(host.describe(), host.top() instanceof ShouHuoAddressActivity);
        host.back();

        JsonObject address = new JsonObject();
        address.addProperty("userid", "10001");
        address.addProperty("shouhuo_name", "小明");
        address.addProperty("shouhuo_mobile", "13800000001");
        address.addProperty("province", "浙江省");
        address.addProperty("city", "杭州市");
        address.addProperty("area", "西湖区");
        address.addProperty("shouhuo_address", "文三路1号");
        // Once an address is stored for 10001, confirming opens the payment choice and aliRL picks
        // that method.
        server.data.getAsJsonArray("addresses").add(address);
        host.click(R.id.tv_buy);
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.aliRL));
        host.run(1000);
        JsonArray charges = server.data.getAsJsonArray("charges");
        // The newest charge is the last in the array; it must be youfei_goods for showuserid 1
        // with status 0, and point staying 600 shows points are not taken when this postage order
        // is made.
        JsonObject order = charges.get(charges.size() - 1).getAsJsonObject();
        assertEquals("youfei_goods", order.get("pay_type").getAsString());
        assertEquals("1", order.get("showuserid").getAsString());
        assertEquals(0, order.get("status").getAsInt());
        assertEquals("600", user(0).get("point").getAsString());
        assertTrue(host.describe(), host.top() instanceof WaWaDetailActivity);
    }

    /**
     * Reaches MyWaWaActivity from the home shell's personal page and returns what host.run gives
     * after 1000 ms.
     */
    private Activity toMyDolls() throws Exception {
        logIn();
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof Personal2Activity);
        host.click(R.id.wawaLL);
        assertTrue(host.describe(), host.top() instanceof MyWaWaActivity);
        return host.run(1000);
    }

    /**
     * Stores an address for 10001 before the screens load, so shipping dolls gets past the address
     * check.
     */
    private void addAddress() {
        JsonObject address = new JsonObject();
        address.addProperty("userid", "10001");
        address.addProperty("shouhuo_name", "小明");
        address.addProperty("shouhuo_mobile", "13800000001");
        address.addProperty("province", "浙江省");
        address.addProperty("city", "杭州市");
        address.addProperty("area", "西湖区");
        address.addProperty("shouhuo_address", "文三路1号");
        server.data.getAsJsonArray("addresses").add(address);
    }

    /** Job 76: a stored doll exchanged for points; fewer than three dolls ship for a postage fee. */
    @Test
    public void dollIsExchangedAndTheRestShipForAFee() throws Exception {
        addAddress();
        toMyDolls();
        // The doll's name view sits two levels below the row that holds its tv_duihuan button, so
        // the button is found from the name's grandparent.
        View row = (View) host.findText("小熊娃娃").getParent();
        host.click(((View) row.getParent()).findViewById(R.id.tv_duihuan));
        // The exchange credits points at once, leaving point at 100; the dialog it shows is
        // dismissed, and the list no longer has the doll.
        assertEquals("100", user(0).get("point").getAsString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        host.run(1000);
        assertNull(host.describe(), host.findText("小熊娃娃"));

        // The two remaining dolls are fewer than three, so submitting goes through FaHuoActivity
        // to a payment choice and a youfei charge of 10 with status 0.
        host.click(R.id.tv_submit);
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        assertTrue(host.describe(), host.top() instanceof FaHuoActivity);
        host.run(1000);
        host.click(R.id.tv_submit);
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.aliRL));
        JsonArray charges = server.data.getAsJsonArray("charges");
        JsonObject order = charges.get(charges.size() - 1).getAsJsonObject();
        assertEquals("youfei", order.get("pay_type").getAsString());
        assertEquals("10", order.get("amount").getAsString());
        assertEquals(0, order.get("status").getAsInt());
        // While the postage is unpaid, both dolls stay in dolls and the first is still in state
        // hold.
        assertEquals(2, server.data.getAsJsonArray("dolls").size());
        assertEquals("hold", server.data.getAsJsonArray("dolls").get(0).getAsJsonObject().get("state").getAsString());
    }

    /**
     * Job 76: a doll's exchange tapped twice, then the screen left before the answers: the second
     * is refused (the doll is gone) after the list has left, and must not crash the app.
     */
    @Test
    public void dollExchangeTappedTwiceAndLeftDoesNotCrash() throws Exception {
        toMyDolls();
        View row = (View) host.findText("小熊娃娃").getParent();
        View exchange = ((View) row.getParent()).findViewById(R.id.tv_duihuan);
        // The block taps exchange twice and leaves with back before the answers come;
        // crashesOnceAnswered must return an empty list.
        assertEquals(new ArrayList<>(), host.crashesOnceAnswered(server, () -> {
            host.click(exchange);
            host.click(exchange);
            host.back();
        }));
        // point is 100, the same as after a single exchange in the test above, so the second
        // request added nothing.
        assertEquals("100", user(0).get("point").getAsString());
    }

    /** Job 76: three dolls or more ship free, and show among the shipped. */
    @Test
    public void threeDollsShipFree() throws Exception {
        addAddress();
        // A deep copy of the first doll with a new id and name makes three dolls, enough to ship
        // free.
        JsonObject third = server.data.getAsJsonArray("dolls").get(0).getAsJsonObject().deepCopy();
        third.addProperty("id", "4");
        third.addProperty("name", "小猪娃娃");
        server.data.getAsJsonArray("dolls").add(third);
        toMyDolls();
        // No payment dialog follows the second submit: the app returns to MyWaWaActivity and every
        // doll is delivered.
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof FaHuoActivity);
        host.run(1000);
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof MyWaWaActivity);
        for (com.google.gson.JsonElement doll : server.data.getAsJsonArray("dolls")) {
            assertEquals("delivered", doll.getAsJsonObject().get("state").getAsString());
        }
    }

    /** Job 76: the shipped dolls come a page at a time; the page after a full one adds the rest once. */
    @Test
    public void shippedDollsLoadPageByPage() throws Exception {
        JsonArray dolls = server.data.getAsJsonArray("dolls");
        // Fifteen copies of the third seeded doll, with ids 10 to 24, make 16 shipped dolls in
        // all: the first page shows 15 and loading more adds the remaining one.
        for (int i = 0; i < 15; i++) {
            JsonObject doll = dolls.get(2).getAsJsonObject().deepCopy();
            doll.addProperty("id", String.valueOf(10 + i));
            dolls.add(doll);
        }
        FragmentActivity screen = (FragmentActivity) toMyDolls();
        // tv_fav switches to the shipped tab; the FaHuoListFragment among the activity's fragments
        // gives the list's view.
        host.click(R.id.tv_fav);
        View shipped = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FaHuoListFragment) {
                shipped = f.getView();
            }
        }
        RecyclerView list = shipped.findViewById(R.id.rv_users);
        assertEquals(15, list.getAdapter().getItemCount());
        PullLayout pull = shipped.findViewById(R.id.pullView);
        // The load-more listener is read from PullLayout's private mListener and called directly
        // in place of a pull-up gesture.
        Field listener = PullLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((PullLayout.PullListener) listener.get(pull)).onLoadMore(pull);
        host.run(1000);
        assertEquals(16, list.getAdapter().getItemCount());
    }

    private void choose(String name) throws Exception {
        // Works on the latest dialog, so each call handles the level opened by the previous
        // confirm: province, then city, then district.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView<String> wheel = dialog.findViewById(R.id.wv_city);
        // Steps the wheel through positions 0 to 49 until its selection equals name; the check
        // comes before each step, so a name already selected is left as is, and one not found by
        // position 49 fails the assertion below.
        for (int i = 0; i < 50 && !name.equals(wheel.getSelectionItem()); i++) {
            wheel.setSelection(i);
        }
        assertEquals(name, wheel.getSelectionItem());
        host.click(dialog.findViewById(R.id.tv_confirm));
        host.run(1000);
    }

    /** Job 77: the address chosen through the province, city and district cascade, then saved. */
    @Test
    public void addressIsChosenThroughTheCascadeAndSaved() throws Exception {
        logIn();
        host.click(R.id.personalLL);
        // From the home shell, the address entry is found by label in the personal page's function
        // list.
        tapFunction("收货地址");
        assertTrue(host.describe(), host.top() instanceof ShouHuoAddressActivity);
        host.run(1000);
        ((EditText) host.top().findViewById(R.id.et_name)).setText("小明");
        ((EditText) host.top().findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) host.top().findViewById(R.id.et_detail)).setText("科技园1号");
        // tv_province opens the first wheel dialog; the three choose calls confirm each level in
        // turn.
        host.click(R.id.tv_province);
        choose("广东省");
        choose("深圳市");
        choose("南山区");
        host.click(R.id.tv_submit);
        // Reads addresses[0], which expects the seed to hold no address before this save.
        JsonObject saved = server.data.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("广东省", saved.get("province").getAsString());
        assertEquals("深圳市", saved.get("city").getAsString());
        assertEquals("南山区", saved.get("area").getAsString());
        assertEquals("科技园1号", saved.get("shouhuo_address").getAsString());
    }

    /** Scrolls the personal page's function list until label shows, then taps it. */
    private Activity tapFunction(String label) throws Exception {
        // Scrolls one position at a time with 200 ms each, stopping once label is on screen or
        // after the last item; tap is called even if the label never appeared.
        android.support.v7.widget.RecyclerView list = host.top().findViewById(R.id.rv_function);
        for (int i = 0; host.findText(label) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.run(200);
        }
        return host.tap(label);
    }
}
