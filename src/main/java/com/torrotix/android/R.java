package com.torrotix.android;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        // aapt resource value: 0x7f070057
        public static int developer_wechat_qr = 2131165271;
    }

    public static final class style {

        private style() {}

        // aapt resource value: 0x7f0e010f
        public static int Theme_TorroTix = 2131624207;
    }

    public static final class xml {

        private xml() {}

        // aapt resource value: 0x7f100000
        public static int file_paths = 2131755008;
    }

    public static final class mipmap {

        private mipmap() {}

        // aapt resource value: 0x7f0c0000
        public static int ic_launcher = 2131492864;
    }
}
