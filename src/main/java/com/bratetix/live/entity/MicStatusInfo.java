package com.bratetix.live.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Room socket "microom_status": the users now on the mic seats, parsed by Gson from the "info"
 * JSON array.
 */
public class MicStatusInfo implements Serializable {
    public ArrayList<User> users;

    /**
     * One mic seat user; mute and voice are "1" or "0" as the microom_mute / microom_uservoice
     * frames set them.
     */
    public static class User implements Serializable {
        public String userid;
        public String usernumber;
        public String nickname;
        public String mute;
        public String voice;
    }
}
