package com.syrovio.system.manager4;

public final class R
{
    private R() {}

    @SuppressWarnings("ConstantResourceId")
    public static final class array
    {
        private array() {}

        public static int bundled_libs = 2130903040;
        public static int load_local_libs = 2130903042;
        public static int qt_libs = 2130903043;
    }

    public static final class color
    {
        private color() {}

        public static int ic_launcher_background = 2131099720;
        public static int status_bar_color = 2131099750;
    }

    public static final class drawable
    {
        private drawable() {}

        public static int ic_launcher_foreground = 2131230913;
    }

    public static final class id
    {
        private id() {}

        public static int player_container = 2131361973;
        public static int player_view = 2131361974;
    }

    public static final class layout
    {
        private layout() {}

        public static int activity_fullscreen_player = 2131558428;
        public static int activity_player = 2131558429;
    }

    public static final class mipmap
    {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string
    {
        private string() {}

        public static int activity_name = 2131755035;
        public static int application_name = 2131755037;
        public static int bundle_local_qt_libs = 2131755038;
        public static int fatal_error_msg = 2131755117;
        public static int static_init_classes = 2131755119;
        public static int system_libs_prefix = 2131755121;
        public static int use_local_qt_libs = 2131755122;
        public static int youtube_api_key = 2131755123;
    }

    public static final class xml
    {
        private xml() {}

        public static int paths = 2131951616;
        public static int qtprovider_paths = 2131951617;
    }
}
