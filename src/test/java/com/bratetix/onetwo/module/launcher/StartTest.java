package com.bratetix.onetwo.module.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.NewPersonListActivity;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.personal.Personal2Activity;
import com.bratetix.onetwo.module.rank.Rank2Activity;
import com.bratetix.onetwo.module.room.viewer.ZhuaWaWaWebActivity;
import com.bratetix.onetwo.module.shop.WaWaShopActivity;
import com.bratetix.onetwo.module.welcome.WelcomImgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 1, 2, 3, 9, 10 and 11 (Main2's tabs): from the launcher, through the app's own navigation,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Jobs 1 to 3: config and levels kept, the guide, the welcome image, then the claw home. */
    @Test
    public void firstStartReachesTheClawHomeFilledFromTheServer() throws Exception {
        host.startToHome();
        assertTrue(host.describe(), host.top() instanceof ZhuaWaWaActivity);
        assertNotNull(host.findText("萌宠专区"));
        assertEquals("1", App.getApp().getAppConfig().U);
        assertEquals("金币", App.getApp().getAppConfig().balance_name);
        assertEquals("Lv3", App.getApp().getLevel("3").name);
    }

    /** Job 2: a second start shows the welcome image the first saved, counts down, and goes on by itself. */
    @Test
    public void secondStartShowsTheSavedWelcomeImageAndCountsDown() throws Exception {
        host.startToHome();
        Host second = new Host();
        second.launch();
        WelcomImgActivity welcome = second.runUntil(WelcomImgActivity.class, 3000);
        TextView skip = welcome.findViewById(com.bratetix.onetwo.R.id.tv_skip);
        ImageView image = welcome.findViewById(com.bratetix.onetwo.R.id.iv_welcome);
        java.util.Set<String> shown = new java.util.LinkedHashSet<>();
        for (int t = 0; t < 16000 && second.top() == welcome; t += 250) {
            second.run(250);
            shown.add(skip.getText().toString());
            if (image.getDrawable() != null) {
                shown.add("image");
            }
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("image", "跳过 3", "跳过 2", "跳过 1")));
        assertTrue(second.describe(), second.runUntil(ZhuaWaWaActivity.class, 3000) instanceof ZhuaWaWaActivity);
    }

    /** Job 1: a newer version on the server brings up the update dialog. */
    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        server.data.getAsJsonObject("app_version").addProperty("version", "2.0");
        host.launch();
        host.run(2000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ApkUpdateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Jobs 9 and 10: a banner opens its page on the server; a category opens its machines; a machine asks for login, then opens its room. */
    @Test
    public void categoryListsMachinesAndAMachineOpensItsRoom() throws Exception {
        host.startToHome();
        host.click(((lib.viewpager.banner.ConvenientBanner) host.top().findViewById(com.bratetix.onetwo.R.id.cb_adv)).getViewPager().getChildAt(0));
        String page = host.top().getIntent().getStringExtra("url");
        assertTrue(host.describe() + page, page.startsWith("http://127.0.0.1:" + StandInServer.PORT + "/"));
        host.back();
        host.tap("萌宠专区");
        assertTrue(host.describe(), host.top() instanceof NewPersonListActivity);
        host.run(1000);
        host.tap("小熊娃娃机");
        assertTrue(host.describe(), host.top() instanceof LoginActivity);

        host.top().finish();
        host.run(500);
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        App.getApp().saveUserInfo(user);
        host.tap("小熊娃娃机");
        assertTrue(host.describe(), host.top() instanceof ZhuaWaWaWebActivity);
        String url = host.top().getIntent().getStringExtra("url");
        assertTrue(url, url.contains("zww/room.php?id=1&") && url.contains("token=seedtoken10001"));
    }

    /** Job 11: Main2's tabs: doll shop, rank, and "me", which asks a guest to log in. */
    @Test
    public void tabsOpenShopRankAndMe() throws Exception {
        host.startToHome();
        host.click(com.bratetix.onetwo.R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof WaWaShopActivity);
        host.click(com.bratetix.onetwo.R.id.shopLL);
        assertTrue(host.describe(), host.top() instanceof Rank2Activity);
        host.click(com.bratetix.onetwo.R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof LoginActivity);
    }
}
