package com.oblario.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034183;
        public static int splash_background = 2131034212;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_shortcut_ai = 2131165303;
        public static int ic_shortcut_cleaner = 2131165304;
        public static int ic_shortcut_dashboard = 2131165305;
        public static int ic_shortcut_default = 2131165306;
        public static int ic_shortcut_docker = 2131165307;
        public static int ic_shortcut_files = 2131165308;
        public static int ic_shortcut_servers = 2131165309;
        public static int ic_shortcut_settings = 2131165310;
        public static int ic_shortcut_terminal = 2131165311;
        public static int ic_shortcut_websites = 2131165312;
        public static int ic_stat_bell = 2131165313;
        public static int ic_stat_cpu = 2131165314;
        public static int ic_stat_cube = 2131165315;
        public static int ic_stat_disc = 2131165316;
        public static int ic_stat_download = 2131165317;
        public static int ic_stat_equalizer = 2131165318;
        public static int ic_stat_headphones = 2131165319;
        public static int ic_stat_music_note = 2131165320;
        public static int ic_stat_pulse = 2131165321;
        public static int ic_stat_server = 2131165322;
        public static int ic_stat_oblario = 2131165323;
        public static int ic_stat_shield = 2131165324;
        public static int ic_stat_task = 2131165325;
        public static int ic_stat_terminal = 2131165326;
        public static int launch_splash = 2131165329;
        public static int splash = 2131165343;
        public static int splash_logo = 2131165344;
    }

    public static final class id {
        private id() {}

        public static int webview = 2131230927;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int capacitor_bridge_layout_main = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int gcm_defaultSenderId = 2131623996;
        public static int google_api_key = 2131623997;
        public static int google_app_id = 2131623998;
        public static int google_crash_reporting_api_key = 2131623999;
        public static int google_storage_bucket = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int shortcut_ai_long = 2131624005;
        public static int shortcut_ai_short = 2131624006;
        public static int shortcut_cleaner_long = 2131624007;
        public static int shortcut_cleaner_short = 2131624008;
        public static int shortcut_docker_long = 2131624009;
        public static int shortcut_docker_short = 2131624010;
        public static int shortcut_files_long = 2131624011;
        public static int shortcut_files_short = 2131624012;
        public static int shortcut_terminal_long = 2131624013;
        public static int shortcut_terminal_short = 2131624014;
        public static int shortcut_websites_long = 2131624015;
        public static int shortcut_websites_short = 2131624016;
        public static int title_activity_main = 2131624018;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int shortcuts = 2131820548;
    }
}
