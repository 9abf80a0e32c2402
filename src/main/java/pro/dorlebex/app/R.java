package pro.dorlebex.app;

/**
 * Идентификаторы ресурсов Dorlebex Android-оболочки.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        // ── Статический бренд/идентификация ──
        public static int app_name = 0x7f0f001c;
        public static int dorlebex_applinks_host = 0x7f0f0059;

        // ── Firebase / FCM ──
        public static int gcm_defaultSenderId = 0x7f0f0052;
        public static int google_api_key = 0x7f0f0056;
        public static int google_app_id = 0x7f0f0057;
        public static int google_storage_bucket = 0x7f0f0058;
        public static int project_id = 0x7f0f005f;

        // ── AppMetrica ──
        public static int dorlebex_appmetrica_key = 0x7f0f005a;

        // ── Биометрия ──
        public static int bio_cancel = 0x7f0f001d;

        // ── JS-bridge ──
        public static int bridge_old_webview = 0x7f0f001e;

        // ── Общий доступ и сохранение файлов ──
        public static int share_files_none = 0x7f0f007f;
        public static int save_open = 0x7f0f006c;
        public static int save_close = 0x7f0f0067;
        public static int save_done = 0x7f0f0068;
        public static int save_done_here = 0x7f0f0069;
        public static int save_failed = 0x7f0f006a;
        public static int save_no_app = 0x7f0f006b;
        public static int save_blob_unsupported = 0x7f0f0066;
        public static int download_started = 0x7f0f003f;

        // ── Telemetry consent ──
        public static int telemetry_title = 0x7f0f0084;
        public static int telemetry_message = 0x7f0f0083;
        public static int telemetry_deny = 0x7f0f0082;
        public static int telemetry_allow = 0x7f0f0081;

        // ── Выбор рабочего пространства ──
        public static int choose_title = 0x7f0f0029;
        public static int choose_message = 0x7f0f0027;
        public static int choose_cloud = 0x7f0f0026;
        public static int choose_own = 0x7f0f0028;

        // ── Редакции сервера ──
        public static int edition_enterprise = 0x7f0f0040;
        public static int edition_saas = 0x7f0f0041;
        public static int edition_selfhosted = 0x7f0f0042;
        public static int edition_unknown = 0x7f0f0043;

        // ── Диалог «адрес сервера» ──
        public static int server_hint = 0x7f0f0071;
        public static int server_message = 0x7f0f0072;
        public static int server_notkarexo = 0x7f0f0073;
        public static int server_notkarexo_title = 0x7f0f0074;
        public static int fixed_server = 0x7f0f0051;
        public static int server_bad = 0x7f0f006e;
        public static int server_cancel = 0x7f0f006f;
        public static int server_checking = 0x7f0f0070;

        // ── Офлайн-экран и проверка сервера ──
        public static int error_retry = 0x7f0f0044;
        public static int error_unreachable = 0x7f0f0045;
        public static int server_ok = 0x7f0f0075;
        public static int server_retry = 0x7f0f0076;
        public static int server_title = 0x7f0f0077;

        // ── Список серверов ──
        public static int servers_add = 0x7f0f0078;
        public static int servers_cant_remove_active = 0x7f0f0079;
        public static int servers_never = 0x7f0f007a;
        public static int servers_remove = 0x7f0f007b;
        public static int servers_remove_message = 0x7f0f007c;
        public static int servers_remove_title = 0x7f0f007d;
        public static int servers_title = 0x7f0f007e;

        // ── Меню ──
        public static int menu_quick_note = 0x7f0f005b;
        public static int menu_server = 0x7f0f005c;
        public static int menu_updates = 0x7f0f005d;

        // ── OAuth ──
        public static int oauth_browser_failed = 0x7f0f005e;

        // ── Push-уведомления ──
        public static int push_channel_desc = 0x7f0f0060;
        public static int push_channel_name = 0x7f0f0061;
        public static int push_comment = 0x7f0f0062;
        public static int push_due = 0x7f0f0063;
        public static int push_mention = 0x7f0f0064;
        public static int push_sync = 0x7f0f0065;

        // ── Обновления ──
        public static int update_broken = 0x7f0f0085;
        public static int update_cancelled = 0x7f0f0086;
        public static int update_check_now = 0x7f0f0087;
        public static int update_close = 0x7f0f0088;
        public static int update_downloading = 0x7f0f0089;
        public static int update_failed = 0x7f0f008a;
        public static int update_install = 0x7f0f008b;
        public static int update_installed = 0x7f0f008c;
        public static int update_later = 0x7f0f008d;
        public static int update_message = 0x7f0f008e;
        public static int update_none = 0x7f0f008f;
        public static int update_offline = 0x7f0f0090;
        public static int update_opt_autocheck = 0x7f0f0091;
        public static int update_perm_manual = 0x7f0f0092;
        public static int update_perm_message = 0x7f0f0093;
        public static int update_perm_open = 0x7f0f0094;
        public static int update_perm_title = 0x7f0f0095;
        public static int update_title = 0x7f0f0096;
        public static int update_too_old = 0x7f0f0097;

    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_glyph = 0x7f080074;
    }

    public static final class id {
        private id() {
        }

        public static int root = 0x7f090089;
        public static int web = 0x7f0900cb;
        // ── Панель «файл готов» (SaveBar): текст + «Открыть» + «Закрыть» ──
        public static int save_bar = 0x7f09008a;
        public static int save_text = 0x7f09008d;
        public static int save_open = 0x7f09008c;
        public static int save_close = 0x7f09008b;

        // ── Офлайн-экран ──
        public static int error_box = 0x7f09005b;
        public static int error_text = 0x7f09005e;
        public static int error_retry = 0x7f09005c;
        public static int error_server = 0x7f09005d;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0c001c;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f120000;
        public static int shortcuts = 0x7f120002;
    }

    public static final class color {
        private color() {
        }

        // ── Тема ──
        public static int bar_bg = 0x7f060021;
        public static int icon_bg = 0x7f060046;
        public static int window_bg = 0x7f06006b;
        public static int window_text = 0x7f06006c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Dorlebex = 0x7f10010a;
    }
}
