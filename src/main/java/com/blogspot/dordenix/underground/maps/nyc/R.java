package com.blogspot.dordenix.underground.maps.nyc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon2_map=0x7f020000;
        public static final int nyc=0x7f020001;
    }
    public static final class string {
        public static final int app_desc=0x7f040000;
        public static final int app_label=0x7f040001;
    }
    public static final class xml {
        public static final int nyc=0x7f030000;
    }
}
