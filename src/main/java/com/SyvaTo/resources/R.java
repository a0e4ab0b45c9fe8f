package com.SyvaTo.resources;

final public class R {
    private R() {
    }

    static public class xml{
    	public static final int provider_paths = 0x7f0f0000;
        private xml() {
        }
    }

    static public class style{
        public static final int UnityThemeSelector = 0x7f0d0112;
        private style() {
        }
    }

    static public class drawable{
        public static final int ic_stat_onesignal_default = 0x7f06006a;
        public static final int logo_color = 0x7f06006b;
        public static final int toolbar_icon = 0x7f060078;
        private drawable() {
        }
    }
}
