package app.ixbevex.android;

public final class R {
    private R() {}

    public static final class layout {
        public static int player = 0x7f0d0033;
        public static int player_controls = 0x7f0d0034;

        private layout() {}
    }

    public static final class id {
        public static int back = 0x7f0a0040;
        public static int episode = 0x7f0a005b;
        public static int forward = 0x7f0a0097;
        public static int next = 0x7f0a00b2;
        public static int player_view = 0x7f0a00bd;
        public static int quality = 0x7f0a00c4;
        public static int remaining = 0x7f0a00c7;
        public static int rewind = 0x7f0a00c9;
        public static int seek_hint = 0x7f0a00dd;
        public static int speed = 0x7f0a00e7;
        public static int status = 0x7f0a00ee;
        public static int title = 0x7f0a0107;
        public static int tracks = 0x7f0a010c;

        private id() {}
    }

    public static final class raw {
        public static int aboutlibraries = 0x7f100000;

        private raw() {}
    }

    public static final class drawable {
        public static int ic_back = 0x7f0800b0;
        public static int ic_next = 0x7f0800b7;
        public static int ic_quality = 0x7f0800b8;
        public static int ic_replay = 0x7f0800b9;
        public static int ic_speed = 0x7f0800ba;
        public static int ic_subtitles = 0x7f0800bb;
        public static int seek_hint = 0x7f0800cc;
        public static int scrim_top = 0x7f0800cb;
        public static int scrim_bottom = 0x7f0800ca;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_IxbeVex = 0x7f12014a;
        public static int PlayerAction = 0x7f1200cc;

        private style() {}
    }

    public static final class color {
        public static int bg = 0x7f060020;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }
}
