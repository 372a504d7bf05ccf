package com.michaelflisar.dragselectrecyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int layoutManager = 2130903660;

        public static int reverseLayout = 2130903970;

        public static int spanCount = 2130904031;

        public static int stackFromEnd = 2130904101;

        private attr() {}
    }

    public static final class dimen {
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099811;

        public static int item_touch_helper_swipe_escape_max_velocity = 2131099812;

        public static int item_touch_helper_swipe_escape_velocity = 2131099813;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131296570;

        private id() {}
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding;

        public static int RecyclerView_android_descendantFocusability;

        public static int RecyclerView_android_orientation;

        public static int RecyclerView_fastScrollEnabled;

        public static int RecyclerView_fastScrollHorizontalThumbDrawable;

        public static int RecyclerView_fastScrollHorizontalTrackDrawable;

        public static int RecyclerView_fastScrollVerticalThumbDrawable;

        public static int RecyclerView_fastScrollVerticalTrackDrawable;

        public static int RecyclerView_layoutManager;

        public static int RecyclerView_reverseLayout;

        public static int RecyclerView_spanCount;

        public static int RecyclerView_stackFromEnd;

        public static int[] RecyclerView;

        private styleable() {}

        static {
            RecyclerView_android_clipToPadding = 1;
            RecyclerView_android_descendantFocusability = 2;
            RecyclerView_fastScrollEnabled = 3;
            RecyclerView_fastScrollHorizontalThumbDrawable = 4;
            RecyclerView_fastScrollHorizontalTrackDrawable = 5;
            RecyclerView_fastScrollVerticalThumbDrawable = 6;
            RecyclerView_fastScrollVerticalTrackDrawable = 7;
            RecyclerView_layoutManager = 8;
            RecyclerView_reverseLayout = 9;
            RecyclerView_spanCount = 10;
            RecyclerView_stackFromEnd = 11;
            RecyclerView = new int[]{android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903660, 2130903970, 2130904031, 2130904101};
        }
    }
}
