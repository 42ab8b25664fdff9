package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "welcome": the user who came in, parsed by Gson from the frame's "data" JSON
 * ({"userinfo":{...},"car":{...}}); img/imgh (his custom badge and its width-to-height ratio)
 * are set from the frame afterwards. car is null when the user has no mount.
 */
public class WelcomInfo implements Serializable {
    private String img;
    private String imgh;
    private UserInfo userinfo;
    private Car car;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgh() {
        return imgh;
    }

    public void setImgh(String imgh) {
        this.imgh = imgh;
    }

    public UserInfo getUserinfo() {
        return userinfo;
    }

    public Car getCar() {
        return car;
    }

    public static class UserInfo implements Serializable {
        private String userid;
        private String usernumber;
        private String nickname;
        private String update_avatar_time;
        private String viplevel;
        private int richlevel;
        private String totalcost;

        public String getUserid() {
            return userid;
        }

        public String getUsernumber() {
            return usernumber;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUpdate_avatar_time() {
            return update_avatar_time;
        }

        public String getViplevel() {
            return viplevel;
        }

        public int getRichlevel() {
            return richlevel;
        }

        public String getTotalcost() {
            return totalcost;
        }
    }

    /**
     * The mount (a gift of the mount kind) the user rides in with.
     */
    public static class Car implements Serializable {
        private String giftid;
        private String giftname;

        public String getGiftid() {
            return giftid;
        }

        public String getGiftname() {
            return giftname;
        }
    }
}
