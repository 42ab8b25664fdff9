package lib.pulllayout;

public final class R {
    public static final class anim {
        public static final int lib_pl_reverse_anim = 2131034128;
        public static final int lib_pl_rotating = 2131034129;
    }

    public static final class attr {
        public static final int PL_vertical = 2130772379;
        public static final int layoutManager = 2130772387;
        public static final int reverseLayout = 2130772389;
        public static final int spanCount = 2130772388;
        public static final int stackFromEnd = 2130772390;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296395;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131296396;
        public static final int item_touch_helper_swipe_escape_velocity = 2131296397;
        public static final int lib_pl_refresh_head_image = 2131296406;
        public static final int lib_pl_refresh_head_image_h = 2131296407;
        public static final int lib_pl_refresh_head_text = 2131296408;
        public static final int lib_pl_refresh_head_text_h = 2131296409;
    }

    public static final class drawable {
        public static final int lib_pl_loading = 2130837773;
        public static final int lib_pl_load_failed = 2130837771;
        public static final int lib_pl_load_succeed = 2130837772;
        public static final int lib_pl_pull_icon_big = 2130837774;
        public static final int lib_pl_pullup_icon_big = 2130837775;
        public static final int lib_pl_refresh_failed = 2130837776;
        public static final int lib_pl_refresh_succeed = 2130837777;
        public static final int lib_pl_refreshing = 2130837778;
    }

    public static final class id {
        public static final int footerview = 2131624937;
        public static final int headerview = 2131624943;
        public static final int head_view = 2131624942;
        public static final int item_touch_helper_previous_elevation = 2131623943;
        public static final int loading_icon = 2131624940;
        public static final int loadmore_view = 2131624936;
        public static final int loadstate_iv = 2131624941;
        public static final int loadstate_tv = 2131624939;
        public static final int pull_icon = 2131624944;
        public static final int pullup_icon = 2131624938;
        public static final int refreshing_icon = 2131624946;
        public static final int state_iv = 2131624947;
        public static final int state_tv = 2131624945;
    }

    public static final class layout {
        public static final int lib_pl_load_more = 2130968962;
        public static final int lib_pl_load_more_h = 2130968963;
        public static final int lib_pl_refresh_head = 2130968964;
        public static final int lib_pl_refresh_head_h = 2130968965;
    }

    public static final class string {
        public static final int lib_pl_load_fail = 2131231622;
        public static final int lib_pl_load_succeed = 2131231623;
        public static final int lib_pl_loading = 2131231624;
        public static final int lib_pl_pull_to_refresh = 2131231625;
        public static final int lib_pl_pull_to_refresh_h = 2131231626;
        public static final int lib_pl_pullup_to_load = 2131231627;
        public static final int lib_pl_pullup_to_load_h = 2131231628;
        public static final int lib_pl_refresh_fail = 2131231629;
        public static final int lib_pl_refresh_succeed = 2131231630;
        public static final int lib_pl_refreshing = 2131231631;
        public static final int lib_pl_release_to_load = 2131231632;
        public static final int lib_pl_release_to_refresh = 2131231633;
    }

    public static final class styleable {
        public static final int PullLayout_PL_vertical = 0;
        public static final int[] PullLayout = new int[]{2130772379};
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772387, 2130772388, 2130772389, 2130772390, 2130772391, 2130772392, 2130772393, 2130772394, 2130772395};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
