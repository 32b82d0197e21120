package com.jalbevo.link;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f070008;
        public static int label_auto_connect = 0x7f07000b;
        public static int label_auto_connect_summary = 0x7f07000c;
        public static int label_wireless_target = 0x7f07000d;
        public static int hint_wireless_target = 0x7f07000a;
        public static int action_wireless_save = 0x7f070006;
        public static int action_wireless_connect = 0x7f070005;
        public static int hint_clipboard = 0x7f070009;
        public static int action_push_clipboard = 0x7f070001;
        public static int action_pull_clipboard = 0x7f070000;
        public static int action_screen_on = 0x7f070004;
        public static int action_screen_off = 0x7f070003;
        public static int action_rotate = 0x7f070002;
        public static int settings = 0x7f07000e;
        public static int status_adb_connect_failed = 0x7f07000f;
        public static int status_adb_connect_missing_target = 0x7f070010;
        public static int status_auto_connect_disabled = 0x7f070011;
        public static int status_auto_connect_enabled = 0x7f070012;
        public static int status_clipboard_ack = 0x7f070013;
        public static int status_clipboard_push_failed = 0x7f070014;
        public static int status_clipboard_push_sent = 0x7f070015;
        public static int status_clipboard_request_failed = 0x7f070016;
        public static int status_clipboard_request_sent = 0x7f070017;
        public static int status_clipboard_sent = 0x7f070018;
        public static int status_clipboard_synced = 0x7f070019;
        public static int status_connect_target = 0x7f07001a;
        public static int status_connected_to_device = 0x7f07001b;
        public static int status_connecting = 0x7f07001c;
        public static int status_control_channel_closed = 0x7f07001d;
        public static int status_discovered_target = 0x7f07001e;
        public static int status_launching_server = 0x7f07001f;
        public static int status_push_server_failed = 0x7f070020;
        public static int status_pushing_server = 0x7f070021;
        public static int status_rotate_failed = 0x7f070022;
        public static int status_rotate_sent = 0x7f070023;
        public static int status_scrcpy_error = 0x7f070024;
        public static int status_scrcpy_runtime_blocked = 0x7f070025;
        public static int status_scrcpy_tunnel_failed = 0x7f070026;
        public static int status_screen_off_failed = 0x7f070027;
        public static int status_screen_off_sent = 0x7f070028;
        public static int status_screen_on_failed = 0x7f070029;
        public static int status_screen_on_sent = 0x7f07002a;
        public static int status_server_jar_missing = 0x7f07002b;
        public static int status_session_starting = 0x7f07002c;
        public static int status_streaming_size = 0x7f07002d;
        public static int status_uhid_output = 0x7f07002e;
        public static int status_unknown_device_message = 0x7f07002f;
        public static int status_waiting_surface = 0x7f070030;
        public static int status_wireless_connect_failed = 0x7f070031;
        public static int status_wireless_connect_sent = 0x7f070032;
        public static int status_wireless_target_missing = 0x7f070033;
        public static int status_wireless_target_saved = 0x7f070034;
        public static int all_apps = 0x7f070007;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_layout = 0x7f030021;
        public static int ic_settings = 0x7f030024;
public static int bg_settings_gradient = 0x7f030001;
        public static int ic_apps_system = 0x7f03001e;
        public static int ic_apps_local = 0x7f03001d;
        public static int ic_system_settings = 0x7f030025;
        public static int ic_phone_app = 0x7f030023;
        public static int ic_air_middle_h = 0x7f030010;
        public static int ic_desktop_settings = 0x7f03001f;
        public static int ic_air_down_h = 0x7f03000e;
        public static int ic_air_top_h = 0x7f030012;
        public static int ic_air_circle_h = 0x7f03000c;

        public static int msz = 0x7f030027;
        public static int sz = 0x7f030039;


        public static int ic_air_middle = 0x7f03000f;
        public static int ic_air_down = 0x7f03000d;
        public static int ic_air_top = 0x7f030011;
        public static int ic_air_circle = 0x7f03000b;


        public static int wallpaper_2 = 0x7f03003c;


        public static int wallpaper_3 = 0x7f03003d;

        public static int wallpaper_4 = 0x7f03003e;

        public static int ic_launcher = 0x7f030020;
        public static int wallpaper_1 = 0x7f03003b;

        public static int ic_air_volume0 = 0x7f030013;
        public static int ic_air_volume1 = 0x7f030014;
        public static int ic_air_volume2 = 0x7f030015;
        public static int ic_air_volume3 = 0x7f030016;
        public static int ic_air_volume4 = 0x7f030017;
        public static int ic_air_volume5 = 0x7f030018;
        public static int ic_air_volume6 = 0x7f030019;
        public static int ic_air_volume7 = 0x7f03001a;
        public static int ic_air_volume8 = 0x7f03001b;
        public static int ic_air_volume_auto = 0x7f03001c;
        public static int ic_no_wifi = 0x7f030022;
        public static int kt = 0x7f030026;
        public static int tp = 0x7f03003a;
        public static int bd = 0x7f030000;
        public static int d531_battery_100 = 0x7f030003;
        public static int d531_battery_80 = 0x7f030007;
        public static int d531_battery_60 = 0x7f030006;
        public static int d531_battery_40 = 0x7f030005;
        public static int d531_battery_20 = 0x7f030004;
        public static int d531_battery_0 = 0x7f030002;
        public static int d531_statusbar_blue_tooth = 0x7f030008;
        public static int d531_statusbar_blue_tooth_connect = 0x7f030009;
        public static int mz_0 = 0x7f030028;
        public static int mz_1 = 0x7f030029;
        public static int mz_2 = 0x7f03002a;
        public static int mz_3 = 0x7f03002b;
        public static int mz_4 = 0x7f03002c;
        public static int mz_5 = 0x7f03002d;
        public static int mz_6 = 0x7f03002e;
        public static int mz_7 = 0x7f03002f;
        public static int mz_8 = 0x7f030030;
        public static int mz_9 = 0x7f030031;
        public static int mz_colon = 0x7f030032;
        public static int stat_sys_wifi_signal_0 = 0x7f030033;
        public static int stat_sys_wifi_signal_1_fully = 0x7f030034;
        public static int stat_sys_wifi_signal_2_fully = 0x7f030035;
        public static int stat_sys_wifi_signal_3_fully = 0x7f030036;
        public static int stat_sys_wifi_signal_4_fully = 0x7f030037;
        public static int stat_sys_wifi_signal_null = 0x7f030038;
        public static int ic_add = 0x7f03000a;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_home = 0x7f050000;
        public static int activity_market = 0x7f050001;
        public static int activity_settings = 0x7f050002;

        private layout() {
        }
    }

    public static final class color {
        public static int text_main = 0x7f010004;
        public static int text_sub = 0x7f010005;
        public static int accent = 0x7f010000;
        public static int bg_deep = 0x7f010001;
        public static int bg_settings_start = 0x7f010003;
        public static int bg_settings_end = 0x7f010002;

        private color() {
        }
    }

    public static final class dimen {
        public static int dock_zone = 0x7f020006;
        public static int dock_icon = 0x7f020002;
        public static int dock_icon_gap = 0x7f020003;
        public static int dock_padding = 0x7f020005;
        public static int dock_margin = 0x7f020004;

        public static int sidebar_margin = 0x7f02000d;
        public static int air_capsule_w = 0x7f020001;
        public static int air_capsule_h = 0x7f020000;
        public static int radio_capsule_w = 0x7f02000c;
        public static int drive_panel_w = 0x7f020008;
        public static int music_panel_w = 0x7f02000a;
        public static int radio_capsule_h = 0x7f02000b;
        public static int drive_panel_h = 0x7f020007;
        public static int music_panel_h = 0x7f020009;

        private dimen() {
        }
    }

    public static final class id {
        public static int root = 0x7f040012;
        public static int wallpaper = 0x7f04001c;
        public static int dock_container = 0x7f040007;
        public static int content_scroll = 0x7f040005;
        public static int dock_scroll = 0x7f040008;
        public static int card_dock = 0x7f040003;

        public static int video_wallpaper = 0x7f04001b;

        public static int clock = 0x7f040004;
        public static int cute_clock = 0x7f040006;
        public static int flip_clock = 0x7f04000a;
        public static int kda_clock = 0x7f04000b;

        public static int music_player = 0x7f04000e;
        public static int scroll = 0x7f040013;
        public static int drive_info = 0x7f040009;
        public static int air_capsule = 0x7f040000;

        public static int radio_capsule = 0x7f040011;


        public static int market_root = 0x7f04000d;
        public static int btn_back = 0x7f040001;
        public static int tv_title = 0x7f040019;
        public static int btn_refresh = 0x7f040002;
        public static int list = 0x7f04000c;
        public static int settings_root = 0x7f040015;

        public static int settings_body = 0x7f040014;
        public static int nav_scroll = 0x7f040010;
        public static int nav_body = 0x7f04000f;
        public static int tv_status = 0x7f040018;
        public static int tv_icp = 0x7f040017;
        public static int tv_host = 0x7f040016;
        public static int tv_ver = 0x7f04001a;

        private id() {
        }
    }
}
