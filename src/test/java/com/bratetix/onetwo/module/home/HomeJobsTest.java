/*
 * Drives the app's home shells under Robolectric through a Host object, against a StandInServer
 * whose JSON data each test may edit. Tests that need a signed-in user call logIn first, then
 * startShell, which runs the app's start and then opens the chosen shell and waits for its home
 * tab. Assertions read the screen Host reports on top, that screen's fragments, rows of its
 * RecyclerViews, and, through lit, the bottom bar of the shell lying under the tab screens. Every
 * test that edits server data with members, follow or the rooms array does so before startShell.
 */
package com.bratetix.onetwo.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.city.CityChooseActivity;
import com.bratetix.onetwo.module.found.Found1Activity;
import com.bratetix.onetwo.module.found.FoundActivity;
import com.bratetix.onetwo.module.game.GameActivity;
import com.bratetix.onetwo.module.game.GameFragment;
import com.bratetix.onetwo.module.home.city.CityLiveActivity;
import com.bratetix.onetwo.module.home.focus.FocusInHomeFragment;
import com.bratetix.onetwo.module.home.hot.HotInHomeFragment;
import com.bratetix.onetwo.module.home.near.NearInHome2Fragment;
import com.bratetix.onetwo.module.home.near.NearInHomeFragment;
import com.bratetix.onetwo.module.main.Main1Activity;
import com.bratetix.onetwo.module.main.Main2Activity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.personal.Personal1Activity;
import com.bratetix.onetwo.module.personal.PersonalActivity;
import com.bratetix.onetwo.module.room.PasswordEntryActivity;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.module.shop.ShopActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import lib.viewpager.banner.ConvenientBanner;

import static org.robolectric.Shadows.shadowOf;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 11 to 18: the tabs of the MainActivity and Main1Activity shells, as the host starts them,
 * and the home lists, cities, games and found pages they lead to, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * A new StandInServer is opened on the fixed port before each test and stopped after it; its
     * data object holds the JSON the tests change.
     */
    private StandInServer server;
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so the next test's server can open the
        // same port.
        server.stop();
    }

    /** Job 11: the Main shell's tabs, each screen with the bar that shows it, then back home. */
    @Test
    public void mainShellTabsGoHomeFoundShopMe() throws Exception {
        logIn();
        startShell(MainActivity.class);
        assertTrue(host.describe(), host.top() instanceof HomeActivity);
        host.click(R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof FoundActivity);
        // The bar lives on the MainActivity under FoundActivity, so lit searches the stack rather
        // than the screen on top.
        assertTrue(lit(MainActivity.class, R.id.tv_found));
        // The found screen's own view tree holds tv_home and tv_shop, so the bar's labels are read
        // from the top screen.
        assertEquals("首页", ((TextView) host.top().findViewById(R.id.tv_home)).getText().toString());
        assertEquals("商城", ((TextView) host.top().findViewById(R.id.tv_shop)).getText().toString());
        host.click(R.id.shopLL);
        assertTrue(host.describe(), host.top() instanceof ShopActivity);
        assertTrue(lit(MainActivity.class, R.id.tv_shop));
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof PersonalActivity);
        assertTrue(lit(MainActivity.class, R.id.tv_personal));
        host.click(R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof FoundActivity);
        host.click(R.id.homeLL);
        assertTrue(host.describe(), host.top() instanceof HomeActivity);
    }

    /** Job 11: the Main1 shell's tabs: home, found, game and me. */
    @Test
    public void main1ShellTabsGoHomeFoundGameMe() throws Exception {
        logIn();
        startShell(Main1Activity.class);
        // For any shell other than MainActivity, startShell waits for Home1Activity.
        assertTrue(host.describe(), host.top() instanceof Home1Activity);
        host.click(R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof Found1Activity);
        // In this shell shopLL opens GameActivity, and the game slot is lit while the found slot
        // is not.
        host.click(R.id.shopLL);
        assertTrue(host.describe(), host.top() instanceof GameActivity);
        assertTrue(lit(Main1Activity.class, R.id.tv_game));
        assertFalse(lit(Main1Activity.class, R.id.tv_found));
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof Personal1Activity);
        host.click(R.id.homeLL);
        assertTrue(host.describe(), host.top() instanceof Home1Activity);
    }

    /** Job 11: Main2's bar lights the slot of the tab shown: doll shop in "found", rank in "shop". */
    @Test
    public void main2BarLightsTheSlotOfTheTabShown() throws Exception {
        // No startShell: lit asserts that a Main2Activity sits in the stack after startToHome
        // alone, and throws if none is found.
        host.startToHome();
        host.click(R.id.foundLL);
        assertTrue(lit(Main2Activity.class, R.id.tv_found));
        host.click(R.id.shopLL);
        assertTrue(lit(Main2Activity.class, R.id.tv_shop));
        assertFalse(lit(Main2Activity.class, R.id.tv_found));
    }

    /** Job 12: a guest's tap on the hot list's banner opens its page, with no token. */
    @Test
    public void guestOpensTheHotBannerWithoutAToken() throws Exception {
        // No logIn, so the hot list loads for a guest.
        startShell(MainActivity.class);
        View banner = fragmentView(HotInHomeFragment.class).findViewById(R.id.cb_adv).findViewById(R.id.iv_adv);
        // The click listener may sit on an ancestor of iv_adv, so the loop climbs parents up to
        // the first view that has one.
        while (!banner.hasOnClickListeners()) {
            banner = (View) banner.getParent();
        }
        host.click(banner);
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        // The URL is the failure message; the check passes only if the page's url extra has no
        // "token" in it.
        assertFalse(host.top().getIntent().getStringExtra("url"), host.top().getIntent().getStringExtra("url").contains("token"));
    }

    /** Job 12: the hot list shows the rooms, the fullest first, under the home banner; a cover opens its room. */
    @Test
    public void hotListShowsRoomsUnderTheBannerAndACoverOpensTheRoom() throws Exception {
        logIn();
        // Room 10004 gets two members, 10001 and 10003, which the test expects to put it in row 0.
        members("10004", "10001", "10003");
        startShell(MainActivity.class);
        View hot = fragmentView(HotInHomeFragment.class);
        assertEquals(View.VISIBLE, hot.findViewById(R.id.advRL).getVisibility());
        RecyclerView list = hot.findViewById(R.id.rv_livelist);
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("主播阿强"));
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).contains("主播小红"));

        // The click goes to the cover inside the row; host.run(50) then lets the activity start go
        // through before top is read.
        row(list, 0).findViewById(R.id.iv_cover).performClick();
        host.run(50);
        assertTrue(host.describe(), host.top() instanceof WatchLiveActivity);
        // The roomnumber extra ties the opened room to row 0, room 10004.
        assertEquals("10004", host.top().getIntent().getStringExtra("roomnumber"));
    }

    /** Job 13: the followed list holds only the anchors the user follows. */
    @Test
    public void followedListHoldsTheFollowedAnchors() throws Exception {
        logIn();
        // One pair, from 10001 to 10004; 10001 is the user logIn saves.
        follow("10001", "10004");
        startShell(MainActivity.class);
        host.click(R.id.tv_focus);
        RecyclerView list = fragmentView(FocusInHomeFragment.class).findViewById(R.id.rv_livelist);
        // A single row: anchors not followed are left out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("主播阿强"));
    }

    /** Job 13: with no one followed the list is empty, and its picture leads to the hot list. */
    @Test
    public void emptyFollowedListLeadsToTheHotList() throws Exception {
        logIn();
        startShell(MainActivity.class);
        host.click(R.id.tv_focus);
        RecyclerView list = fragmentView(FocusInHomeFragment.class).findViewById(R.id.rv_livelist);
        // With nothing followed, the one row is the empty-state row, told apart by its iv_nouser
        // picture.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(row(list, 0).findViewById(R.id.iv_nouser));
        host.click(row(list, 0));
        // After the click the cb_home pager on the home screen must show item 1.
        ConvenientBanner pages = host.top().findViewById(R.id.cb_home);
        assertEquals(1, pages.getViewPager().getCurrentItem());
    }

    /**
     * Job 14: the new list shows the located city and the rooms opened last first; the city opens
     * its list. The shell is opened a second time in the same process, which locates anew.
     */
    @Test
    public void newListShowsTheLocatedCityAndItsCityList() throws Exception {
        startShell(MainActivity.class);
        startShell(MainActivity.class);
        host.click(R.id.tv_new);
        View page = fragmentView(NearInHomeFragment.class);
        // The city label must show the located city before the list is checked.
        assertEquals("杭州市", ((TextView) page.findViewById(R.id.tv_city)).getText().toString());
        RecyclerView list = page.findViewById(R.id.rv_livelist);
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("主播阿强"));

        host.click(page.findViewById(R.id.cityLL));
        assertTrue(host.describe(), host.top() instanceof CityLiveActivity);
        RecyclerView city = host.top().findViewById(R.id.rv_livelist);
        // The city's own list has one room, with a different anchor from the new list's first row.
        assertEquals(1, city.getAdapter().getItemCount());
        assertTrue(texts(row(city, 0)), texts(row(city, 0)).contains("主播小红"));
    }

    /** Job 15: Main1's nearby list holds the rooms of the located city only. */
    @Test
    public void nearbyListHoldsTheLocatedCitysRooms() throws Exception {
        logIn();
        startShell(Main1Activity.class);
        host.click(R.id.tv_near);
        View page = fragmentView(NearInHome2Fragment.class);
        assertEquals("杭州市", ((TextView) page.findViewById(R.id.tv_city)).getText().toString());
        RecyclerView list = page.findViewById(R.id.rv_livelist);
        // One row: rooms in other cities are left out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("主播小红"));
    }

    /** Job 16: the city list's city opens the chooser, filled by the shell; a searched city reloads the list. */
    @Test
    public void choosingACitySearchedByPinyinReloadsTheCityList() throws Exception {
        startShell(MainActivity.class);
        host.click(R.id.tv_new);
        host.click(fragmentView(NearInHomeFragment.class).findViewById(R.id.cityLL));
        // locationLL is on the CityLiveActivity opened by the click before.
        host.click(R.id.locationLL);
        assertTrue(host.describe(), host.top() instanceof CityChooseActivity);
        // Gives the chooser time to fill its city list before a known city is looked up.
        host.run(1000);
        assertNotNull(host.describe(), host.findText("成都市"));
        ((EditText) host.top().findViewById(R.id.et_search)).setText("shen");
        host.run(500);
        RecyclerView search = host.top().findViewById(R.id.rv_search);
        assertEquals(1, search.getAdapter().getItemCount());
        // Picking the match returns to a CityLiveActivity that shows that city and reloads its
        // rooms.
        host.click(row(search, 0));
        assertTrue(host.describe(), host.top() instanceof CityLiveActivity);
        assertEquals("深圳市", ((TextView) host.top().findViewById(R.id.tv_city)).getText().toString());
        RecyclerView city = host.top().findViewById(R.id.rv_livelist);
        assertEquals(1, city.getAdapter().getItemCount());
        assertTrue(texts(row(city, 0)), texts(row(city, 0)).contains("主播阿强"));
    }

    /** Job 17: the game tab lists the games played in live rooms; play opens the game's room. */
    @Test
    public void gameListOpensTheGamesRoom() throws Exception {
        logIn();
        // Same members as the hot list test; room 10004 is the one the first game row is expected
        // to open.
        members("10004", "10001", "10003");
        startShell(Main1Activity.class);
        host.click(R.id.shopLL);
        RecyclerView games = host.top().findViewById(R.id.rv_games);
        assertEquals(2, games.getAdapter().getItemCount());
        assertEquals("2", ((TextView) row(games, 0).findViewById(R.id.tv_num)).getText().toString());
        row(games, 0).findViewById(R.id.tv_play).performClick();
        host.run(50);
        assertTrue(host.describe(), host.top() instanceof WatchLiveActivity);
        assertEquals("10004", host.top().getIntent().getStringExtra("roomnumber"));
        // The default 0 makes a missing mode2 extra fail, so 1 shows the play button set it.
        assertEquals(1, host.top().getIntent().getIntExtra("mode2", 0));
    }

    /** Job 17: a room's password typed on the keypad finds the room; a wrong one is told. */
    @Test
    public void passwordFindsItsRoomAndAWrongOneIsTold() throws Exception {
        logIn();
        startShell(Main1Activity.class);
        host.click(R.id.shopLL);
        host.click(R.id.iv_entermima);
        assertTrue(host.describe(), host.top() instanceof PasswordEntryActivity);
        // Presses 1, 2, 3, 4 and OK; no room on the server is expected to have that password.
        for (int key : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_ok}) {
            host.top().findViewById(key).performClick();
        }
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof PasswordEntryActivity);
        // The keypad screen stays, and the latest toast must equal the ROOM_tip_9 string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ROOM_tip_9), ShadowToast.getTextOfLatestToast());

        host.click(R.id.backRL);
        // The test expects 8888 to be room 10004's password.
        for (int key : new int[]{R.id.tv_8, R.id.tv_8, R.id.tv_8, R.id.tv_8, R.id.tv_ok}) {
            host.top().findViewById(key).performClick();
        }
        // The room opens (through WatchLiveActivity) without asking for its password again.
        for (int t = 0; t < 4000 && !(host.top() instanceof FullScreenPullActivity); t += 250) {
            host.run(250);
        }
        assertTrue(host.describe(), host.top() instanceof FullScreenPullActivity);
        assertEquals("10004", host.top().getIntent().getStringExtra("roomnumber"));
    }

    /** Job 18: the found pages (feed, and Found1's shop tab) and the publish menu. */
    @Test
    public void foundPagesAndThePublishMenu() throws Exception {
        logIn();
        startShell(Main1Activity.class);
        host.click(R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof Found1Activity);
        // The Found1Activity is kept so shown reads its fragments after each top-tab click.
        FragmentActivity found = (FragmentActivity) host.top();
        host.click(R.id.tv_top_shop);
        assertTrue(shown(found) instanceof com.bratetix.onetwo.module.shop.ShopFragment);
        host.click(R.id.tv_top_dynamic);
        assertTrue(shown(found) instanceof com.bratetix.onetwo.module.dynamic.list.DynamicFragment);
        host.click(R.id.iv_plus);
        assertTrue(host.describe(), host.top() instanceof PlusFunctionActivity);
        host.click(R.id.closeLL);
        assertTrue(host.describe(), host.top() instanceof Found1Activity);
    }

    /** Load-more asks for the next page: a second page adds the rooms the first did not have. */
    @Test
    @Config(qualifiers = "w320dp-h800dp")
    public void loadMoreAddsTheNextPageOfRooms() throws Exception {
        // Each copy is a deep copy of the first room with a new roomnumber, "20" up to "215", so
        // 16 rooms are added that differ only in number.
        JsonArray rooms = server.data.getAsJsonArray("rooms");
        for (int i = 0; i < 16; i++) {
            JsonObject room = rooms.get(0).getAsJsonObject().deepCopy();
            room.addProperty("roomnumber", "2" + i);
            rooms.add(room);
        }
        startShell(MainActivity.class);
        View hot = fragmentView(HotInHomeFragment.class);
        RecyclerView list = hot.findViewById(R.id.rv_livelist);
        // The first page holds 15 rows.
        assertEquals(15, list.getAdapter().getItemCount());
        // Brings the last row of the first page into view before the pull, so the list is at its
        // end.
        list.scrollToPosition(14);
        host.run(200);
        // A share of -3 drags upward by three heights of pullView; drag shows the numbers.
        drag(hot.findViewById(R.id.pullView), -3f);
        host.run(1000);
        // 18 rows means the next page added the 3 rooms the first page lacked.
        assertEquals(18, list.getAdapter().getItemCount());
    }

    /**
     * Saves a user with userid 10001 and a fixed token into App; tests that need a signed-in shell
     * call this before startShell.
     */
    private void logIn() {
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        App.getApp().saveUserInfo(user);
    }

    /** The app's start as the host does it, then the shell the host starts through the manifest. */
    private void startShell(Class<?> shell) throws Exception {
        host.startToHome();
        // Starts the shell on top of what startToHome left, with -1 as Host.start's second
        // argument.
        host.start(new Intent(RuntimeEnvironment.getApplication(), shell), -1);
        // HomeActivity is the home tab for MainActivity; any other shell class is expected to show
        // Home1Activity.
        Class<? extends Activity> home = shell == MainActivity.class ? HomeActivity.class : Home1Activity.class;
        host.runUntil(home, 5000);
        assertTrue(host.describe(), home.isInstance(host.top()));
        // After the home tab appears, running 2000 more gives its lists time to load before tests
        // read them.
        host.run(2000);
    }

    /**
     * Sets the members of each room whose roomnumber equals room to userids in order, replacing
     * any members array it had; a number not in the data changes nothing. members("10004",
     * "10001", "10003") gives room 10004 the members ["10001", "10003"].
     */
    private void members(String room, String... userids) {
        for (com.google.gson.JsonElement r : server.data.getAsJsonArray("rooms")) {
            if (room.equals(r.getAsJsonObject().get("roomnumber").getAsString())) {
                JsonArray members = new JsonArray();
                for (String id : userids) {
                    members.add(id);
                }
                r.getAsJsonObject().add("members", members);
            }
        }
    }

    /**
     * Creates the follows array on first use, then appends one from/to pair; a repeated pair is
     * appended again.
     */
    private void follow(String from, String to) {
        if (!server.data.has("follows")) {
            server.data.add("follows", new JsonArray());
        }
        JsonObject pair = new JsonObject();
        pair.addProperty("from", from);
        pair.addProperty("to", to);
        server.data.getAsJsonArray("follows").add(pair);
    }

    /** The view of the fragment of type on the screen on top. */
    private View fragmentView(Class<? extends Fragment> type) {
        // Looks only at the top screen, which must be a FragmentActivity; the first fragment of
        // the type wins, and its view is null if none has been made yet.
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        // Reached when no fragment of the type is on the top screen; the message names the type
        // and the screens.
        throw new AssertionError("no " + type.getSimpleName() + " on " + host.describe());
    }

    /** Whether slot is lit in the bottom bar of the shell under the tab screens. */
    private boolean lit(Class<? extends Activity> shell, int slot) throws Exception {
        // Host keeps its activity controllers in a private stack field, read here by reflection;
        // the first activity of the shell class in that list decides.
        Field stack = Host.class.getDeclaredField("stack");
        stack.setAccessible(true);
        for (Object controller : (List<?>) stack.get(host)) {
            Activity activity = ((ActivityController<?>) controller).get();
            if (shell.isInstance(activity)) {
                TextView text = activity.findViewById(R.id.mainbottomview).findViewById(slot);
                // A slot counts as lit when its text colour equals main_bottom_txt_on; any other
                // colour counts as unlit.
                return text.getCurrentTextColor() == activity.getResources().getColor(R.color.main_bottom_txt_on);
            }
        }
        throw new AssertionError("no " + shell.getSimpleName() + " under " + host.describe());
    }

    /**
     * Returns the first visible fragment, or null when none is visible, which makes the callers'
     * instanceof checks fail.
     */
    private static Fragment shown(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // Measures at the list's own width with a tall AT_MOST height before the lookup; if the
        // row still has no holder, the list scrolls to it and the main looper runs its idle tasks,
        // then the lookup is tried once more and asserted.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Collects the text of every TextView under view, depth-first, each followed by '|'; a row
     * with texts "a" then "b" gives "a|b|", used both for contains checks and as the failure
     * message.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Drags a finger up or down view by share of its height, as a user pulls a list. */
    private void drag(View view, float share) throws Exception {
        // For a view 100 high and share -3, dy is -300 and y starts at 50 + 150 = 200; ten moves
        // of -30 end at -100, so the path is centred on the view's middle.
        float dy = view.getHeight() * share;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f - dy / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each move comes 16 ms of looper time after the last, so the gesture spans 160 ms, and
        // every event carries the down time as its gesture start.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
