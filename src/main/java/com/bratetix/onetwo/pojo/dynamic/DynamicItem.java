/*
 * Post entry in a feed list, with the same fields and checks as the detail reply. photo_type names
 * text, uploaded or recorded video, while vod_id and id decide picture (no vod_id), video (both
 * set) or live (vod_id without id).
 */
package com.bratetix.onetwo.pojo.dynamic;

import android.text.TextUtils;

import com.bratetix.onetwo.pojo.login.User;

import java.io.Serializable;
import java.util.ArrayList;

public class DynamicItem implements Serializable {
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
     * Falls back to imgs only when imgs_thumb is null, so an empty thumbnail list is kept.
     */
    public ArrayList<String> getImgs_thumb() {
        if (imgs_thumb == null) {
            return imgs;
        }
        return imgs_thumb;
    }
}
