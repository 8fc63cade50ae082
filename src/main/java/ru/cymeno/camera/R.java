package ru.cymeno.camera;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2130968608;
        public static int ic_launcher_background = 2130968629;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099748;
        public static int ic_stat_camera = 2131099749;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131492891;
        public static int about_body = 2131492892;
        public static int about_free = 2131492893;
        public static int about_protocol = 2131492894;
        public static int about_site = 2131492895;
        public static int app_name = 2131492899;
        public static int aspect = 2131492900;
        public static int audio_failed = 2131492901;
        public static int audio_phone = 2131492902;
        public static int audio_source = 2131492903;
        public static int back = 2131492904;
        public static int badge = 2131492905;
        public static int camera_failed = 2131492913;
        public static int close = 2131492914;
        public static int codec = 2131492917;
        public static int codec_auto = 2131492918;
        public static int codec_h264 = 2131492919;
        public static int codec_hevc = 2131492920;
        public static int corner_bl = 2131492921;
        public static int corner_br = 2131492922;
        public static int corner_tl = 2131492923;
        public static int corner_tr = 2131492924;
        public static int encode_unavailable = 2131492928;
        public static int encoder_failed = 2131492929;
        public static int eula = 2131492930;
        public static int eula_body = 2131492931;
        public static int exposure = 2131492932;
        public static int fps_hint = 2131492933;
        public static int frame_rate = 2131492934;
        public static int grid = 2131492935;
        public static int help = 2131492936;
        public static int help_done = 2131492937;
        public static int help_hx_body = 2131492938;
        public static int help_hx_title = 2131492939;
        public static int help_intro = 2131492940;
        public static int help_meter_body = 2131492941;
        public static int help_meter_title = 2131492942;
        public static int help_monitor_body = 2131492943;
        public static int help_monitor_title = 2131492944;
        public static int help_net_body = 2131492945;
        public static int help_net_title = 2131492946;
        public static int help_obs_body = 2131492947;
        public static int help_obs_title = 2131492948;
        public static int help_pip_body = 2131492949;
        public static int help_pip_title = 2131492950;
        public static int help_tally_body = 2131492951;
        public static int help_tally_title = 2131492952;
        public static int help_title = 2131492953;
        public static int help_vmix_body = 2131492954;
        public static int help_vmix_title = 2131492955;
        public static int help_wifi_body = 2131492956;
        public static int help_wifi_title = 2131492957;
        public static int hevc_unavailable = 2131492958;
        public static int licenses = 2131492961;
        public static int licenses_missing = 2131492962;
        public static int ndi_hb = 2131493030;
        public static int ndi_hb_warning = 2131493031;
        public static int ndi_hx = 2131493032;
        public static int ndi_hx_failed = 2131493033;
        public static int ndi_hx_hint = 2131493034;
        public static int ndi_hx_missing = 2131493035;
        public static int ndi_hx_started = 2131493036;
        public static int ndi_init_failed = 2131493037;
        public static int ndi_mode = 2131493038;
        public static int ndi_off = 2131493039;
        public static int ndi_stub_body = 2131493040;
        public static int ndi_stub_title = 2131493041;
        public static int ndi_wifi_preset = 2131493042;
        public static int no_camera = 2131493043;
        public static int notification_both = 2131493045;
        public static int notification_channel = 2131493046;
        public static int notification_channel_desc = 2131493047;
        public static int notification_ndi = 2131493048;
        public static int notification_preparing = 2131493049;
        public static int notification_record = 2131493050;
        public static int on_air = 2131493051;
        public static int permission_blocked = 2131493052;
        public static int permission_body = 2131493053;
        public static int permission_camera_body = 2131493054;
        public static int permission_camera_title = 2131493055;
        public static int permission_continue = 2131493056;
        public static int permission_mic_body = 2131493057;
        public static int permission_mic_title = 2131493058;
        public static int permission_notifications_banner = 2131493059;
        public static int permission_notifications_body = 2131493060;
        public static int permission_notifications_title = 2131493061;
        public static int permission_settings = 2131493062;
        public static int permission_storage_body = 2131493063;
        public static int permission_storage_title = 2131493064;
        public static int permission_title = 2131493065;
        public static int pip = 2131493066;
        public static int pip_back = 2131493067;
        public static int pip_corner = 2131493068;
        public static int pip_front = 2131493069;
        public static int pip_main = 2131493070;
        public static int pip_size = 2131493071;
        public static int pip_unavailable = 2131493072;
        public static int record = 2131493075;
        public static int record_failed = 2131493076;
        public static int record_short = 2131493077;
        public static int resolution = 2131493078;
        public static int saved = 2131493079;
        public static int settings = 2131493082;
        public static int settings_locked = 2131493083;
        public static int source_name = 2131493085;
        public static int source_name_hint = 2131493086;
        public static int stop = 2131493091;
        public static int switch_camera = 2131493092;
        public static int tally_preview = 2131493095;
        public static int tally_program = 2131493096;
        public static int torch = 2131493100;
        public static int trademark = 2131493101;
        public static int understand = 2131493102;
        public static int version_label = 2131493103;
        public static int wifi_hint = 2131493104;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CymeNoCamera = 2131558669;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;

        private xml() {
        }
    }
}
