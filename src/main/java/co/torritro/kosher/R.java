package co.torritro.kosher;

/** Resource ids for the Kosher app. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ds_bg = 2131034160;
        public static int ds_surface = 2131034170;
        public static int ds_surface_alt = 2131034171;
        public static int ds_text = 2131034172;
        public static int ds_muted = 2131034166;
        public static int ds_primary = 2131034168;
        public static int ds_on_primary = 2131034167;
        public static int ds_accent = 2131034159;
        public static int ds_success = 2131034169;
        public static int ds_warn = 2131034173;
        public static int ds_danger = 2131034165;
        public static int ds_border = 2131034164;
        public static int ds_block_bg = 2131034161;
        public static int ds_block_text = 2131034163;
        public static int ds_block_muted = 2131034162;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_menu = 2131165312;
        public static int ic_home = 2131165308;
        public static int ic_grid = 2131165306;
        public static int ic_search = 2131165316;
        public static int ic_shield_check = 2131165317;
        public static int ic_user = 2131165319;
        public static int ic_close = 2131165302;
        public static int ic_refresh = 2131165315;
        public static int ic_alert = 2131165276;
        public static int ic_check = 2131165300;
        public static int ic_lock = 2131165311;
        public static int ic_eye_off = 2131165304;
        public static int ic_chevron_left = 2131165301;
        public static int ic_arrow_right = 2131165277;
        public static int ic_plus_circle = 2131165314;
        public static int ic_accessibility = 2131165275;
        public static int ic_store = 2131165318;
        public static int ic_download = 2131165303;
        public static int ic_wifi = 2131165320;
        public static int ic_headset = 2131165307;
        public static int ic_image = 2131165309;
        public static int ic_link = 2131165310;
        public static int ic_phone = 2131165313;
        public static int ic_gamepad = 2131165305;

        // Per-category tile illustrations.
        public static int ic_cat_chat = 2131165291;
        public static int ic_cat_chart = 2131165290;
        public static int ic_cat_bank = 2131165284;
        public static int ic_cat_plane = 2131165295;
        public static int ic_cat_news = 2131165294;
        public static int ic_cat_bus = 2131165286;
        public static int ic_cat_car = 2131165287;
        public static int ic_cat_book = 2131165285;
        public static int ic_cat_work = 2131165299;
        public static int ic_cat_card = 2131165288;
        public static int ic_cat_video = 2131165298;
        public static int ic_cat_gov = 2131165292;
        public static int ic_cat_school = 2131165296;
        public static int ic_cat_health = 2131165293;
        public static int ic_cat_tools = 2131165297;
        public static int ic_cat_cart = 2131165289;

        public static int ds_logo = 2131165274;
        public static int kosher_seal = 2131165322;
        public static int kosher_wallpaper = 2131165323;
        public static int card_bg = 2131165273;
        public static int input_bg = 2131165321;
        public static int btn_primary = 2131165267;
        public static int btn_secondary = 2131165272;
        public static int pill_bg = 2131165337;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {}

        public static int Theme_TorritroKosher = 2131624202;
        public static int Theme_TorritroKosher_Dark = 2131624203;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 2131755009;
        public static int file_paths = 2131755010;
        public static int accessibility_service_config = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int vpn_channel_name = 2131558443;
        public static int vpn_channel_desc = 2131558442;
        public static int vpn_notif_title = 2131558445;
        public static int vpn_notif_text = 2131558444;
        public static int launcher_name = 2131558438;
        public static int guard_name = 2131558437;
        public static int guard_description = 2131558436;
        public static int store_name = 2131558441;
    }
}
