package br.com.pritevo.assistente;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_bg = 0x7f010000;
        public static int ic_launcher_fg = 0x7f010001;
        public static int ic_tile = 0x7f010002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f030000;
    }
}
