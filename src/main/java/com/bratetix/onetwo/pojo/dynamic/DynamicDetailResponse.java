/*
 * Detail reply for one post, carrying the post fields directly on the envelope instead of in data.
 * photo_type marks text, uploaded video or recorded video. Separately, vod_id and id decide the
 * media kind: no vod_id means picture, vod_id with an id means video, and vod_id without an id
 * means live.
 */
package com.bratetix.onetwo.pojo.dynamic;

import android.text.TextUtils;

import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;

import java.util.ArrayList;

public class DynamicDetailResponse extends ResponseResult {

    public String id;
    public String user_id;
    public String photo_type;
    public String content;
    public String view_num;
    public String like_num;
    public String comment_num;
    public User user;
    public long created_at;
    public String vod_id;
    public ArrayList<String> imgs;
    public ArrayList<String> imgs_thumb;

    public boolean isText() {
        return "text".equals(photo_type);
    }

    public boolean isUpLoad() {
        return "video_upload".equals(photo_type);
    }

    public boolean isRecord() {
        return "video_record".equals(photo_type);
    }

    public boolean isLiving() {
        return TextUtils.isEmpty(id) && !TextUtils.isEmpty(vod_id);
    }

    public boolean isVideo() {
        return !TextUtils.isEmpty(vod_id) && !TextUtils.isEmpty(id);
    }

    public boolean isPic() {
        return TextUtils.isEmpty(vod_id);
    }

    /**
     * Returns the full-size imgs list when imgs_thumb is null; an empty thumbnail list is still
     * returned, and the result is null if both lists are.
     */
    public ArrayList<String> getImgs_thumb() {
        if (imgs_thumb == null) {
            return imgs;
        }
        return imgs_thumb;
    }
}
