package jalnevio.openaudiobookify;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f5;
        public static int purple_500 = 0x7f0502f6;
        public static int purple_700 = 0x7f0502f7;
        public static int teal_200 = 0x7f050304;
        public static int teal_700 = 0x7f050305;
        public static int white = 0x7f05030a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground_image = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int about = 0x7f0f001b;
        public static int about_title = 0x7f0f001c;
        public static int add_books = 0x7f0f001d;
        public static int all_success = 0x7f0f001e;
        public static int back = 0x7f0f0022;
        public static int bitrate_high = 0x7f0f0023;
        public static int bitrate_highest = 0x7f0f0024;
        public static int bitrate_low = 0x7f0f0025;
        public static int bitrate_lowest = 0x7f0f0026;
        public static int bitrate_typical = 0x7f0f0027;
        public static int books_to_process = 0x7f0f0028;
        public static int cancel = 0x7f0f0036;
        public static int cancel_processing = 0x7f0f0037;
        public static int clear_books = 0x7f0f003b;
        public static int completed_with_errors = 0x7f0f003f;
        public static int contact_us = 0x7f0f0040;
        public static int encoder_bitrate = 0x7f0f0044;
        public static int encoder_bitrate_label = 0x7f0f0045;
        public static int error_mediacodec = 0x7f0f0048;
        public static int error_merging = 0x7f0f0049;
        public static int error_no_books_added = 0x7f0f004a;
        public static int error_no_output_dir_service = 0x7f0f004b;
        public static int error_no_output_folder = 0x7f0f004c;
        public static int error_reading_format = 0x7f0f004d;
        public static int error_saf_write = 0x7f0f004e;
        public static int error_tts_exception = 0x7f0f004f;
        public static int error_tts_failed = 0x7f0f0050;
        public static int error_unknown = 0x7f0f0051;
        public static int failed_to_init_tts = 0x7f0f005e;
        public static int failed_with_error = 0x7f0f005f;
        public static int generating_audiobook = 0x7f0f0060;
        public static int github_repo = 0x7f0f0061;
        public static int github_repo_desc = 0x7f0f0062;
        public static int initializing_engine = 0x7f0f0067;
        public static int initializing_tts = 0x7f0f0068;
        public static int label_normalizing = 0x7f0f0069;
        public static int license = 0x7f0f006a;
        public static int license_text = 0x7f0f006b;
        public static int no_options_found = 0x7f0f0113;
        public static int no_tts_engines_found = 0x7f0f0114;
        public static int no_voices_available = 0x7f0f0115;
        public static int notification_channel_name = 0x7f0f0117;
        public static int notification_permission_required = 0x7f0f0118;
        public static int output_set = 0x7f0f0119;
        public static int pitch = 0x7f0f011f;
        public static int pitch_label = 0x7f0f0120;
        public static int play_sample = 0x7f0f0121;
        public static int processing_started = 0x7f0f0122;
        public static int queued_additional_books = 0x7f0f0123;
        public static int remove_book_desc = 0x7f0f0126;
        public static int reset = 0x7f0f0127;
        public static int reset_pitch = 0x7f0f0128;
        public static int reset_speech_rate = 0x7f0f0129;
        public static int search_engines = 0x7f0f012a;
        public static int search_voices = 0x7f0f012c;
        public static int select_engine = 0x7f0f0130;
        public static int select_voice = 0x7f0f0131;
        public static int select_voice_hint = 0x7f0f0132;
        public static int set_output_folder = 0x7f0f0134;
        public static int settings = 0x7f0f0135;
        public static int speech_rate = 0x7f0f0139;
        public static int speech_rate_label = 0x7f0f013a;
        public static int start_processing = 0x7f0f013b;
        public static int status_finished = 0x7f0f0140;
        public static int status_processing = 0x7f0f0141;
        public static int status_queued = 0x7f0f0142;
        public static int tts_engine = 0x7f0f0148;
        public static int tts_heading = 0x7f0f0149;
        public static int tts_image_description = 0x7f0f014a;
        public static int tts_image_no_description = 0x7f0f014b;
        public static int tts_image_title = 0x7f0f014c;
        public static int tts_list = 0x7f0f014d;
        public static int tts_list_item = 0x7f0f014e;
        public static int tts_ready_announce = 0x7f0f014f;
        public static int tts_table = 0x7f0f0150;
        public static int tts_table_row = 0x7f0f0151;
        public static int tts_voice = 0x7f0f0152;
        public static int view_queue = 0x7f0f0153;
        public static int warning = 0x7f0f0154;
    }

    public static final class style {
        private style() {}

        public static int Theme_OpenAudioBookify = 0x7f100276;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
