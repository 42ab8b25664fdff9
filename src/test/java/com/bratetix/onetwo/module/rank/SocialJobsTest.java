/*
 * Robolectric tests that drive the app's rank, profile, search, web, share and crop screens
 * through a Host, against a StandInServer whose JSON data each test may edit before or during a
 * run. Each test logs in the seeded user 10001, navigates by clicking view ids, and then checks
 * either the texts on screen or the changes in server.data. The helpers nickname, find, anywhere,
 * isIn and page turn seeded ids and expected texts into views. The shared helper
 * followRefusedAfterLeaving replays one race on many list pages: a follow tapped just before its
 * target account disappears and the page is left.
 */
package com.bratetix.onetwo.module.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.message.chat.ChatActivity;
import com.bratetix.onetwo.module.rank.contribu.ContributionActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.module.user.search.SearchResultActivity;
import com.bratetix.onetwo.module.user.search.SearchUserActivity;
import com.bratetix.onetwo.module.user.search.StarMatchActivity;
import com.bratetix.onetwo.module.user.search.VipNeedDialog;
import com.bratetix.onetwo.widget.activity.ImageCropActivity;
import com.bratetix.onetwo.widget.activity.JsCallActivity;
import com.bratetix.onetwo.widget.activity.ShareActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import lib.pulllayout.PullLayout;
import lib.viewpager.banner.ConvenientBanner;
import standin.Host;
import standin.StandInServer;

/**
 * Jobs 87 to 92 and 94 to 96 (ranks, users, web, share, crop): from the start, or from the
 * MainActivity shell as the host starts it, against the server stand-in, as the seed user 10001.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Replaced in setUp for every test, and once more in the middle of platformAndGiftRanks, so
     * tearDown stops whichever instance the field holds last.
     */
    private StandInServer server;
    /**
     * Holds the activity stack, the clicks and the recorded outgoing intents (host.external) for
     * one test; each test makes a fresh instance.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Every test binds the same fixed port, so the previous test's server must be stopped in
        // tearDown before this call can succeed.
        server = new StandInServer(StandInServer.PORT);
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        // Saving the user before any screen starts lets the app's requests carry this token; the
        // web test checks for it in the loaded URL.
        App.getApp().saveUserInfo(user);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Turns a seeded userid into the nickname the screens display, so the assertions don't
     * hard-code names; a linear scan returns the first match, or null when the id is absent.
     */
    private String nickname(String userid) {
        for (JsonElement u : server.data.getAsJsonArray("users")) {
            if (userid.equals(u.getAsJsonObject().get("userid").getAsString())) {
                return u.getAsJsonObject().get("nickname").getAsString();
            }
        }
        return null;
    }

    /** The shown view whose text is text in a window other than the screen's, e.g. a popup's, outside the view except. */
    private static View anywhere(String text, View except) {
        // Searches every window root, not just the activity's, because popups such as
        // SendReceivePopup and TagPopup live in their own windows.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        View found = null;
        for (String name : windows.getViewRootNames()) {
            View v = find(windows.getRootView(name), text);
            // A match inside except is ignored, so an option whose text already shows on the page
            // itself is taken from the popup. When several roots match, the last root in iteration
            // order wins.
            found = v != null && !isIn(v, except) ? v : found;
        }
        assertNotNull("no " + text + " in a popup", found);
        return found;
    }

    /**
     * Walks up the parent chain and stops at the first parent that is not a View, which is the
     * window's root holder, so views in other windows never reach root.
     */
    private static boolean isIn(View v, View root) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == root) {
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        // An invisible or gone view prunes its whole subtree, so hidden rows or the texts of
        // inactive tabs never count as found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so styled or spanned texts
        // still match a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first and pre-order: the first matching descendant in child order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page of type on the screen on top, e.g. one of a pager's fragments. */
    private View page(Class<? extends Fragment> type) {
        // Only fragments held by the top activity's support fragment manager are searched; the
        // first instance of type wins, and its view is returned as is.
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + host.describe());
    }

    /** Job 87: Main2's rank tab, the week's and the day's top catchers, counted by the server. */
    @Test
    public void topCatchersByWeekAndDay() throws Exception {
        // The two lines that follow pass the daily sign screen, after which the rank tab button is
        // on Main2's bottom bar.
        host.startToHome();
        host.back(); // the day's sign screen
        host.click(R.id.shopLL);
        assertTrue(host.describe(), host.top() instanceof Rank2Activity);
        // Gives the rank requests time to finish before the week fragment is searched.
        host.run(1500);
        View week = page(com.bratetix.onetwo.module.rank.rank2.week.WeekRankFragment.class);
        assertNotNull(host.describe(), find(week, "抓中2次"));
        assertNotNull(find(week, nickname("10002")));

        // One of the two catches was two days ago: it counts for the week, not for the day.
        server.data.getAsJsonArray("catches").get(0).getAsJsonObject().addProperty("created_at", System.currentTimeMillis() / 1000 - 2 * 86400);
        // Switching to the day tab makes a new request, so the server counts with the moved
        // timestamp (two times 86400 seconds back): the day list must show one catch and no longer
        // two.
        host.click(R.id.dayRL);
        host.run(1500);
        View day = page(com.bratetix.onetwo.module.rank.rank2.day.DayRankFragment.class);
        assertNotNull(host.describe(), find(day, "抓中1次"));
        assertNull(find(day, "抓中2次"));
    }

    /**
     * Jobs 88 and 89: the platform receive and send ranks; the week rank, the activity-gift rank
     * switched to receivers in SendReceivePopup with its gift picked in TagPopup, and the
     * gift-star rank of a gift picked in TagPopup.
     */
    @Test
    public void platformAndGiftRanks() throws Exception {
        host.startToHome();
        // Rank1Activity opens on its receive tab; the send tab is clicked afterwards on the same
        // activity.
        host.start(new Intent(RuntimeEnvironment.getApplication(), Rank1Activity.class), -1);
        host.run(1500);
        View receive = page(com.bratetix.onetwo.module.rank.receive.ReceiveRankFragment.class);
        assertNotNull(host.describe(), find(receive, nickname("10002")));
        assertNotNull(find(receive, "30"));
        host.click(R.id.sendRL);
        host.run(1000);
        View send = page(com.bratetix.onetwo.module.rank.send.SendRankFragment.class);
        assertNotNull(host.describe(), find(send, "20"));
        assertNotNull(find(send, "10"));

        // RankActivity starts on its week tab, whose page shows the senders' rows with the value
        // checked below.
        host.start(new Intent(RuntimeEnvironment.getApplication(), RankActivity.class), -1);
        host.run(1500);
        View week = page(com.bratetix.onetwo.module.rank.week.WeekRankFragment.class);
        assertNotNull(host.describe(), find(week, "20"));
        // The receive tab, with the server away: the senders' rows don't stay in the receivers' place.
        server.stop();
        // With the server stopped, the receive request fails; the check below requires the old
        // senders' value to be gone instead of left in place.
        host.click(week.findViewById(R.id.tv_receive));
        host.run(1000);
        assertNull(find(week, "20"));
        // A new server on the same port serves the remaining tabs; tearDown later stops this
        // instance because the field now points to it.
        server = new StandInServer(StandInServer.PORT);

        host.click(R.id.eventRL);
        host.run(1500);
        View action = page(com.bratetix.onetwo.module.rank.action.ActionRankFragment.class);
        assertNotNull(host.describe(), find(action, "玫瑰"));
        assertNotNull(find(action, nickname("10003")));
        // typeLL opens the sender/receiver popup; anywhere picks the receivers' option from the
        // popup's window, outside the action page.
        host.click(action.findViewById(R.id.typeLL));
        host.click(anywhere("收礼榜", action));
        assertNotNull(host.describe(), find(action, nickname("10002")));
        assertNull(find(action, nickname("10003")));
        host.click(action.findViewById(R.id.tagLL));
        // This gift name is already shown on the action page, so the exclusion in anywhere is what
        // makes the popup's copy the one clicked.
        host.click(anywhere("玫瑰", action));
        assertNotNull(host.describe(), find(action, nickname("10002")));

        host.click(R.id.giftRL);
        // The gift tab is given a longer wait than the others before its page is read.
        host.run(3000);
        View gift = page(com.bratetix.onetwo.module.rank.gift.GiftRankFragment.class);
        assertNotNull(host.describe(), find(gift, "棒棒糖"));
        assertNotNull(find(gift, "20"));
        host.click(gift.findViewById(R.id.tagLL));
        host.click(anywhere("棒棒糖", gift));
        assertNotNull(find(gift, "20"));
    }

    /** The shell as the host starts it, after the start. */
    private void openShell() throws Exception {
        // Starting MainActivity again after the start puts the shell on top, as the host starts
        // it, with its tabs and banner loaded.
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.run(1500);
    }

    /** Job 91: a profile without posts keeps its empty page when a refresh fails. */
    @Test
    public void profileWithoutPostsStaysEmptyWhenARefreshFails() throws Exception {
        // Replacing the posts array with an empty one before any screen opens makes the profile's
        // first load come back empty.
        server.data.add("posts", new JsonArray());
        openShell();
        host.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userid", "10002"), -1);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("暂无数据"));
        // Stopping the server here makes the next refresh fail while the empty page is still
        // shown.
        server.stop();
        // The refresh listener is read from the private mListener field and called directly, doing
        // the same as a pull gesture without having to simulate touches.
        PullLayout pull = host.top().findViewById(R.id.pullView);
        Field listener = PullLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((PullLayout.PullListener) listener.get(pull)).onRefresh(pull);
        host.run(1000);
        // The empty-state text must survive the failed refresh rather than being replaced by an
        // error or an empty list.
        assertNotNull(host.describe(), host.findText("暂无数据"));
    }

    /**
     * Jobs 91 and 90: a post's author from the feed: the profile and posts, follow and unfollow,
     * report and blacklist through UserOpDialog, chat; then the author's contribution rank.
     */
    @Test
    public void userProfileFollowReportBlacklistAndContributions() throws Exception {
        // The discover tab lists the seeded post; tapping its text opens the post, and userRL
        // opens its author's profile.
        openShell();
        host.click(R.id.foundLL);
        host.run(1000);
        host.tap("今天抓到小熊了");
        host.run(1000);
        host.click(R.id.userRL);
        assertTrue(host.describe(), host.top() instanceof UserInfoActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText(nickname("10002")));
        assertNotNull(host.findText("今天抓到小熊了"));

        host.click(R.id.tv_follow);
        // The counts 1 and then 0 rely on the seeded follows array being empty, with each click
        // sending a single follow or unfollow request.
        assertEquals(1, server.data.getAsJsonArray("follows").size());
        assertNotNull(host.describe(), host.findText("已关注"));
        host.click(R.id.tv_follow);
        assertEquals(0, server.data.getAsJsonArray("follows").size());
        assertNotNull(host.describe(), host.findText("+ 关注"));

        host.click(R.id.iv_more);
        // iv_more shows UserOpDialog; the latest dialog is taken from ShadowDialog because it is
        // not part of the activity's view tree.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_jubao).performClick();
        host.run(1000);
        assertEquals(1, server.data.getAsJsonArray("reports").size());
        host.click(R.id.iv_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_lahei).performClick();
        host.run(1000);
        // Checks the newest blacklist entry's target instead of the array's size, so any entries
        // already in the seed do not matter.
        assertEquals("10002", server.data.getAsJsonArray("blacklist").get(server.data.getAsJsonArray("blacklist").size() - 1).getAsJsonObject().get("target_id").getAsString());

        host.click(R.id.tv_chat);
        assertTrue(host.describe(), host.top() instanceof ChatActivity);
        // Leaving the chat returns to the profile, where the contribution entry can be clicked.
        host.back();

        // The contribution rank of user 10002 is expected to list the logged-in user 10001 with
        // the seeded amounts.
        host.click(R.id.contributionLL);
        assertTrue(host.describe(), host.top() instanceof ContributionActivity);
        host.run(1500);
        View day = page(com.bratetix.onetwo.module.rank.contribu.daylist.DayRankFragment.class);
        assertNotNull(host.describe(), find(day, nickname("10001")));
        assertNotNull(find(day, "20"));
        assertNotNull(find(day, "10"));
        host.click(R.id.tv_total);
        host.run(1000);
        assertNotNull(host.describe(), find(page(com.bratetix.onetwo.module.rank.contribu.totallist.TotalRankFragment.class), "20"));
    }

    /**
     * Taps follow in the row of another user on the page of type, then, before the server
     * answers, that user's account is closed and the user leaves: the refused follow comes after
     * the page has left, and must not crash the app. The account is back afterwards.
     */
    private void followRefusedAfterLeaving(Class<? extends Fragment> type) throws Exception {
        // The first user in server order, other than the logged-in 10001, whose nickname shows on
        // the page, gives both the row and the record to remove.
        View row = null;
        JsonElement other = null;
        for (JsonElement u : server.data.getAsJsonArray("users")) {
            String userid = u.getAsJsonObject().get("userid").getAsString();
            // Resetting row to null for 10001 keeps the loop going past the logged-in user, whose
            // row would have no follow to tap.
            row = "10001".equals(userid) ? null : find(page(type), nickname(userid));
            if (row != null) {
                other = u;
                break;
            }
        }
        assertNotNull(host.describe(), row);
        // Climbs from the nickname's text view up to the ancestor that holds the iv_status follow
        // button, which is the row.
        while (row.findViewById(R.id.iv_status) == null) {
            row = (View) row.getParent();
        }
        View follow = row.findViewById(R.id.iv_status);
        // other is reassigned in the loop, so the lambda needs this effectively final copy.
        JsonElement gone = other;
        // Inside the lambda: tap follow, delete the target's account from server data so the
        // server refuses, then leave the page before the answer arrives. The assertion demands an
        // empty list back from crashesOnceAnswered, labelled with the page's name.
        assertEquals(type.getSimpleName(), new ArrayList<>(), host.crashesOnceAnswered(server, () -> {
            host.click(follow);
            server.data.getAsJsonArray("users").remove(gone);
            host.back();
        }));
        // The user is added back at the end of the users array, so a later call in the same test
        // may scan the users in a different order.
        server.data.getAsJsonArray("users").add(gone);
    }

    /** Job 90: a follow refused after leaving the day's, the month's or the whole contribution list. */
    @Test
    public void contributionFollowRefusedAfterLeavingDoesNotCrash() throws Exception {
        openShell();
        // tabs and pages are parallel arrays: index i pairs a contribution tab with the fragment
        // it shows.
        int[] tabs = {R.id.tv_day, R.id.tv_month, R.id.tv_total};
        Class<?>[] pages = {com.bratetix.onetwo.module.rank.contribu.daylist.DayRankFragment.class,
                com.bratetix.onetwo.module.rank.contribu.monthlist.MonthRankFragment.class,
                com.bratetix.onetwo.module.rank.contribu.totallist.TotalRankFragment.class};
        // Each round reopens the profile and its contribution screen, because
        // followRefusedAfterLeaving leaves the list page with a back press and the loop's back
        // press then leaves the profile.
        for (int i = 0; i < tabs.length; i++) {
            host.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userid", "10002"), -1);
            host.run(1000);
            host.click(R.id.contributionLL);
            host.run(1500);
            host.click(tabs[i]);
            host.run(1000);
            // asSubclass turns the Class<?> array element into the Class<? extends Fragment> that
            // the helper needs, since arrays of generic Class types can't be created.
            followRefusedAfterLeaving(pages[i].asSubclass(Fragment.class));
            host.back();
        }
    }

    /** Jobs 88 and 89: a follow refused after leaving a platform, week, activity-gift or gift-star rank. */
    @Test
    public void rankFollowRefusedAfterLeavingDoesNotCrash() throws Exception {
        host.startToHome();
        // Three parallel arrays of five: the activity to start, the tab to click on it, and the
        // fragment that tab shows.
        Class<?>[] ranks = {Rank1Activity.class, Rank1Activity.class, RankActivity.class, RankActivity.class, RankActivity.class};
        int[] tabs = {R.id.receiveRL, R.id.sendRL, R.id.weekRL, R.id.eventRL, R.id.giftRL};
        Class<?>[] pages = {com.bratetix.onetwo.module.rank.receive.ReceiveRankFragment.class,
                com.bratetix.onetwo.module.rank.send.SendRankFragment.class,
                com.bratetix.onetwo.module.rank.week.WeekRankFragment.class,
                com.bratetix.onetwo.module.rank.action.ActionRankFragment.class,
                com.bratetix.onetwo.module.rank.gift.GiftRankFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            host.start(new Intent(RuntimeEnvironment.getApplication(), ranks[i]), -1);
            host.run(1500);
            host.click(tabs[i]);
            // Every tab is given the longest wait, which the gift tab also needs in
            // platformAndGiftRanks.
            host.run(3000);
            followRefusedAfterLeaving(pages[i].asSubclass(Fragment.class));
        }
    }

    /** Job 92: a follow refused after leaving the users found by name. */
    @Test
    public void searchedUserFollowRefusedAfterLeavingDoesNotCrash() throws Exception {
        openShell();
        // Typing a nickname into et_search is enough; the test clicks no submit before it waits
        // and reads UserListFragment.
        host.click(R.id.searchLL);
        ((EditText) host.top().findViewById(R.id.et_search)).setText(nickname("10002"));
        host.run(1500);
        followRefusedAfterLeaving(com.bratetix.onetwo.module.user.search.UserListFragment.class);
    }

    /**
     * Job 92: search by name; the age filter asks a non-VIP user to buy VIP; a VIP user's star
     * match, then the filter by gender, time and star.
     */
    @Test
    public void searchFilterAndStarMatch() throws Exception {
        // Sets up 10003 as the only user the star and gender filters should keep; the test fails
        // early if 10003 is not in the seed.
        JsonObject virgo = null;
        for (JsonElement u : server.data.getAsJsonArray("users")) {
            if ("10003".equals(u.getAsJsonObject().get("userid").getAsString())) {
                virgo = u.getAsJsonObject();
            }
        }
        // A September 1st birthday falls under Virgo, the sign the star match is expected to pick
        // and show.
        virgo.addProperty("birthday", "1990-09-01");
        virgo.addProperty("gender", "1");
        openShell();
        host.click(R.id.searchLL);
        assertTrue(host.describe(), host.top() instanceof SearchUserActivity);
        ((EditText) host.top().findViewById(R.id.et_search)).setText("小红");
        host.run(1500);
        assertNotNull(host.describe(), host.findText(nickname("10002")));
        ((EditText) host.top().findViewById(R.id.et_search)).setText("");
        // Clearing the query returns the screen to its filters before the age filter is tried.
        host.run(500);

        // The seeded user has no VIP, so the age filter must show VipNeedDialog instead of
        // filtering.
        host.click(R.id.tv_age);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipNeedDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        host.back();

        // A vip_util one day ahead of now, in seconds, makes the stored user a VIP for the rest of
        // the test.
        App.getApp().getUserInfo().vip_util = String.valueOf(System.currentTimeMillis() / 1000 + 86400);
        host.click(R.id.searchLL);
        host.click(R.id.tv_star);
        assertTrue(host.describe(), host.top() instanceof StarMatchActivity);
        host.click(R.id.star_btn_automatch);
        // Confirming the automatic match returns to the search screen, now showing the matched
        // sign.
        host.click(R.id.tv_confirm);
        assertTrue(host.describe(), host.top() instanceof SearchUserActivity);
        assertNotNull(host.describe(), host.findText("处女座"));
        host.click(R.id.tv_gender_boy);
        host.click(R.id.tv_time_1d);
        // Submitting gender, a one-day time range and the sign opens SearchResultActivity, where
        // 10003 must show and 10002 must not.
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof SearchResultActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText(nickname("10003")));
        assertNull(host.findText(nickname("10002")));
    }

    /**
     * Jobs 94 and 95: a home banner opens the web page; its URL commands open the app's screens,
     * its file chooser hands back the picked file; its share button shares through the Umeng
     * stand-in, which the server counts.
     */
    @Test
    public void webPageCommandsFileChooserAndShare() throws Exception {
        // The extra banner's url is relative; the loaded URL is checked for it with the token
        // added as a query parameter.
        JsonObject banner = new JsonObject();
        banner.addProperty("type", "home");
        banner.addProperty("title", "活动");
        banner.addProperty("banner", "upload/banner/9.png");
        banner.addProperty("url", "web/event");
        banner.addProperty("rank", 1);
        JsonArray banners = new JsonArray();
        banners.add(banner);
        // Adding the new banner before the seeded ones puts it first, so the pager's first child
        // is the one clicked.
        banners.addAll(server.data.getAsJsonArray("banners"));
        server.data.add("banners", banners);
        openShell();
        ViewPager pages = ((ConvenientBanner) host.top().findViewById(R.id.cb_adv)).getViewPager();
        host.click(pages.getChildAt(0));
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) host.top().findViewById(R.id.webview)).getChildAt(0);
        // The failure message carries the loaded URL and the intent extras, to show what was
        // loaded when the ending doesn't match.
        assertTrue(shadowOf(web).getLastLoadedUrl() + " " + host.top().getIntent().getExtras(), shadowOf(web).getLastLoadedUrl().endsWith("/web/event?token=seedtoken10001"));

        // The client must report this command URL as handled (true) and open the post's detail
        // screen rather than load the URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/jscallnative_type_3_1"));
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof DynamicDetailActivity);
        host.back();
        // Everything after the openurl command prefix becomes the url extra of the newly started
        // screen, checked below.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/jscallnative_openurl_http://127.0.0.1/web/other");
        host.run(1000);
        assertEquals("http://127.0.0.1/web/other", host.top().getIntent().getStringExtra("url"));
        host.back();

        // A one-element array lets the callback lambda store the picked Uris, since a lambda
        // cannot assign a local.
        Uri[][] picked = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);
        host.run(500);
        // The chooser intent is the last one recorded in host.external; it is answered through the
        // shadow with a file result.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("file:///sdcard/cat.png");
        shadowOf(host.top()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        // ShareActivity closes after the WeChat share and returns to the web page; the server's
        // share_num on the first users record must then read 1.
        host.click(R.id.iv_share);
        assertTrue(host.describe(), host.top() instanceof ShareActivity);
        host.click(R.id.wxLL);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        assertEquals(1, server.data.getAsJsonArray("users").get(0).getAsJsonObject().get("share_num").getAsInt());

        // A link to the app in a browser: the host opens JsCallActivity with it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("onetwo://open?type=1&roomnumber=10002"));
        // resolveActivity picks the manifest's handler for this link, as a browser would, before
        // host.start opens it.
        link.setComponent(link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        assertTrue(host.start(link, -1) instanceof JsCallActivity);
    }

    /** Job 96: the avatar from the album of the "me" page's profile editor, cropped and returned. */
    @Test
    public void cropAnImage() throws Exception {
        // A real 300 by 200 PNG in the cache directory gives the crop screen a file it can decode.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // try-with-resources closes the stream, so the file is complete before the album
            // result points to it.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.startToHome();
        host.back(); // the day's sign screen
        host.click(R.id.personalLL);
        host.click(R.id.iv_edit);
        host.click(R.id.avatarLL);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dcim).performClick();
        host.run(500);
        // The album pick intent is the last one recorded in host.external; answering it with the
        // file Uri leads to ImageCropActivity.
        Intent album = host.external.get(host.external.size() - 1);
        shadowOf(host.top()).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof ImageCropActivity);
        // The crop activity is kept before confirming, because once it finishes it is no longer on
        // top, and its result is read through its shadow.
        Activity crop = host.top();
        host.click(R.id.tv_confirm);
        host.run(1000);
        // The picpath extra must name a non-empty file that BitmapFactory can decode.
        String path = shadowOf(crop).getResultIntent().getStringExtra("picpath");
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(path, new File(path).length() > 0);
        assertNotNull(BitmapFactory.decodeFile(path));
    }
}
