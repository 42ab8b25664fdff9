package com.bratetix.onetwo.module.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.module.dynamic.mine.MyPublishActivity;
import com.bratetix.onetwo.module.dynamic.publish.PublishPicActivity;
import com.bratetix.onetwo.module.dynamic.publish.PublishVideoActivity;
import com.bratetix.onetwo.module.dynamic.publish.RecordVideoActivity;
import com.bratetix.onetwo.module.found.FoundActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;
import com.bratetix.onetwo.widget.activity.VideoPreviewActivity;
import com.bratetix.onetwo.widget.activity.multipick.MultiImagePickActivity;
import com.bratetix.onetwo.widget.activity.multipick.MultiVideoPickActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 78 to 83 (the feed): from the MainActivity shell as the host starts it, against the server
 * stand-in, as the seed user 10001.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    private StandInServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        App.getApp().saveUserInfo(user);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start, the shell as the host starts it, then its "found" tab with the feed. */
    private void openFeed() throws Exception {
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.run(1500);
        host.click(R.id.foundLL);
        assertTrue(host.describe(), host.top() instanceof FoundActivity);
        host.run(1500);
    }

    /** The host's media store: it answers each query with its one file (data, name, time added, id). */
    public static class MediaStoreStandIn extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns._ID});
            rows.addRow(new Object[]{file.getPath(), file.getName(), 1700000000L, 1L});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void mediaStore(File file) {
        MediaStoreStandIn.file = file;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** The view of id in the list item that shows text. */
    private View inItem(String text, int id) {
        View v = host.findText(text);
        assertNotNull(host.describe(), v);
        while (v.getId() != R.id.itemRL) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** Job 78: the tags and posts by tag; like, report and delete one's own post (two taps). */
    @Test
    public void feedByTagLikeReportDeleteOwn() throws Exception {
        openFeed();
        assertNotNull(host.findText("今天抓到小熊了"));
        assertNull(host.findText("晒一晒"));
        host.click(inItem("今天抓到小熊了", R.id.iv_like));
        assertEquals("2", server.data.getAsJsonArray("posts").get(0).getAsJsonObject().get("like_num").getAsString());

        inItem("今天抓到小熊了", R.id.iv_report).performClick();
        host.click(inItem("今天抓到小熊了", R.id.iv_report));
        assertEquals(1, server.data.getAsJsonArray("reports").size());

        host.click(inItem("我的第一条动态", R.id.iv_delete));
        assertNotNull("one tap only warns, even right after a report", host.findText("我的第一条动态"));
        inItem("我的第一条动态", R.id.iv_delete).performClick();
        host.run(1000);
        assertNull(host.findText("我的第一条动态"));

        host.tap("晒娃娃");
        host.run(1000);
        assertNotNull(host.describe(), host.findText("晒一晒"));
    }

    /**
     * Job 79: the detail with its likers and comments; two comments, the older one's deletion
     * through the confirm dialog, like and unlike; the feed behind gets both counts right.
     */
    @Test
    public void postDetailCommentDeleteLikeUnlike() throws Exception {
        openFeed();
        host.tap("今天抓到小熊了");
        assertTrue(host.describe(), host.top() instanceof DynamicDetailActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("好可爱"));

        ((EditText) host.top().findViewById(R.id.et_comment)).setText("我也想要 & 一只");
        host.click(R.id.tv_publish);
        assertNotNull(host.describe(), host.findText("我也想要 & 一只"));
        ((EditText) host.top().findViewById(R.id.et_comment)).setText("再来一只");
        host.click(R.id.tv_publish);
        host.tap("我也想要 & 一只");
        assertEquals("确定删除这条评论吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        host.run(1000);
        assertNull(host.findText("我也想要 & 一只"));
        assertEquals(2, server.data.getAsJsonArray("comments").size());

        host.click(R.id.iv_like);
        assertEquals(2, server.data.getAsJsonArray("post_likes").size());
        host.click(R.id.iv_like);
        assertEquals(1, server.data.getAsJsonArray("post_likes").size());
        assertEquals("1", ((TextView) host.top().findViewById(R.id.tv_like_count)).getText().toString());

        host.back();
        assertTrue(host.describe(), host.top() instanceof FoundActivity);
        assertEquals("1", ((TextView) inItem("今天抓到小熊了", R.id.tv_like_count)).getText().toString());
        assertEquals("2", ((TextView) inItem("今天抓到小熊了", R.id.tv_comment_count)).getText().toString());
    }

    /**
     * Job 80: the publish menu, a picture from the host's media store through
     * MultiImagePickActivity, text and tag, the multipart post; the feed shows the new post.
     */
    @Test
    public void publishAPicturePost() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mediaStore(pic);

        openFeed();
        host.click(R.id.iv_plus);
        host.click(R.id.picLL);
        assertTrue(host.describe(), host.top() instanceof PublishPicActivity);
        RecyclerView photos = host.top().findViewById(R.id.rv_photo);
        host.click(photos.getChildAt(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dcim).performClick();
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof MultiImagePickActivity);
        RecyclerView grid = host.top().findViewById(R.id.rv_photos);
        assertTrue(host.describe(), grid.getChildCount() > 0);
        host.click(grid.getChildAt(0).findViewById(R.id.checkRL));
        host.click(R.id.tv_ok);
        assertTrue(host.describe(), host.top() instanceof PublishPicActivity);

        ((EditText) host.top().findViewById(R.id.et_text)).setText("新抓的猫");
        host.click(R.id.tv_submit);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof FoundActivity);
        assertNotNull(host.describe(), host.findText("新抓的猫"));
        JsonObject post = server.data.getAsJsonArray("posts").get(3).getAsJsonObject();
        assertEquals("10001", post.get("user_id").getAsString());
        assertEquals(1, post.getAsJsonArray("imgs").size());
    }

    /** Job 82: my posts from the personal page of the shell; they open their detail. */
    @Test
    public void myPosts() throws Exception {
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.run(1500);
        host.click(R.id.personalLL);
        host.tap("我的发布");
        assertTrue(host.describe(), host.top() instanceof MyPublishActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("我的第一条动态"));
        assertNull(host.findText("今天抓到小熊了"));
        host.tap("我的第一条动态");
        assertTrue(host.describe(), host.top() instanceof DynamicDetailActivity);
    }

    /** Job 83: a post's picture opens the large picture viewer, which loads it. */
    @Test
    public void largePictureViewer() throws Exception {
        openFeed();
        host.click(inItem("今天抓到小熊了", R.id.iv_img1));
        assertTrue(host.describe(), host.top() instanceof LargePicActivity);
        host.run(2000);
        View progress = host.top().findViewById(R.id.cpb_progress);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.iv_photo).getVisibility());
    }

    /**
     * Job 81: record a clip on the streamer stand-in and publish it; then a clip picked from the
     * host's media store, previewed, and published.
     */
    @Test
    public void recordAVideoAndPublishIt() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        new FileOutputStream(clip).close();
        mediaStore(clip);

        openFeed();
        host.click(R.id.iv_plus);
        host.click(R.id.videoLL);
        host.click(R.id.tv_take_video);
        assertTrue(host.describe(), host.top() instanceof RecordVideoActivity);
        host.click(R.id.iv_start);
        host.run(2000);
        host.click(R.id.stopRL);
        assertTrue(host.describe(), host.top() instanceof PublishVideoActivity);
        ((EditText) host.top().findViewById(R.id.et_text)).setText("录一段");
        host.click(R.id.tv_submit);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof FoundActivity);
        assertNotNull(host.describe(), host.findText("录一段"));

        host.click(R.id.iv_plus);
        host.click(R.id.videoLL);
        host.click(R.id.tv_local_video);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof MultiVideoPickActivity);
        RecyclerView grid = host.top().findViewById(R.id.rv_photos);
        assertTrue(host.describe(), grid.getChildCount() > 0);
        host.click(grid.getChildAt(0).findViewById(R.id.checkRL));
        host.click(R.id.tv_ok);
        assertTrue(host.describe(), host.top() instanceof PublishVideoActivity);
        host.click(R.id.videoRL);
        assertTrue(host.describe(), host.top() instanceof VideoPreviewActivity);
        host.back();
        ((EditText) host.top().findViewById(R.id.et_text)).setText("选一段");
        host.click(R.id.tv_submit);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("选一段"));
        assertEquals(5, server.data.getAsJsonArray("posts").size());
        assertTrue(server.data.getAsJsonArray("posts").get(4).getAsJsonObject().get("vod_id").getAsString().endsWith(".mp4"));
    }

    /** Job 79's error path: a like the server refuses leaves the count and the button usable. */
    @Test
    public void refusedLikeKeepsTheButtonUsable() throws Exception {
        openFeed();
        host.tap("今天抓到小熊了");
        host.run(1000);
        server.data.getAsJsonArray("post_likes").get(0).getAsJsonObject().addProperty("user_id", "10001");
        host.click(R.id.iv_like);
        assertEquals("已经赞过了", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top().findViewById(R.id.iv_like).isEnabled());
        assertEquals("1", ((TextView) host.top().findViewById(R.id.tv_like_count)).getText().toString());
    }
}
