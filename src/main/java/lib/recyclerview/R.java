package lib.recyclerview;

public final class R {
    public static final class attr {
        public static final int layoutManager=2130772387;
        public static final int reverseLayout=2130772389;
        public static final int sidebarBackgroundColor=2130772381;
        public static final int sidebarTextColor=2130772380;
        public static final int sidebarTextColorChoose=2130772382;
        public static final int sidebarTextSize=2130772383;
        public static final int sidebarTextSizeChoose=2130772384;
        public static final int spanCount=2130772388;
        public static final int stackFromEnd=2130772390;
    }
    public static final class dimen {
        public static final int height_quicksidebartips=2131296385;
        public static final int item_touch_helper_max_drag_scroll_per_frame=2131296395;
        public static final int item_touch_helper_swipe_escape_max_velocity=2131296396;
        public static final int item_touch_helper_swipe_escape_velocity=2131296397;
        public static final int textSize_quicksidebar=2131296425;
        public static final int textSize_quicksidebar_choose=2131296426;
        public static final int textSize_quicksidebartips=2131296427;
    }
    public static final class id {
        public static final int item_touch_helper_previous_elevation=2131623943;
    }
    public static final class styleable {
        public static final int[] QuickSideBarView = { 2130772380, 2130772381, 2130772382, 2130772383, 2130772384 };
        public static final int QuickSideBarView_sidebarBackgroundColor=1;
        public static final int QuickSideBarView_sidebarTextColor=0;
        public static final int QuickSideBarView_sidebarTextColorChoose=2;
        public static final int QuickSideBarView_sidebarTextSize=3;
        public static final int QuickSideBarView_sidebarTextSizeChoose=4;
        public static final int[] RecyclerView = { 16842948, 16842993, 2130772387, 2130772388, 2130772389, 2130772390, 2130772391, 2130772392, 2130772393, 2130772394, 2130772395 };
        public static final int RecyclerView_android_descendantFocusability=1;
        public static final int RecyclerView_android_orientation=0;
        public static final int RecyclerView_layoutManager=2;
        public static final int RecyclerView_reverseLayout=4;
        public static final int RecyclerView_spanCount=3;
        public static final int RecyclerView_stackFromEnd=5;
    }
}
