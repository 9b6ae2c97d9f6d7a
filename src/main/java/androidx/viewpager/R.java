package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130968615;
        public static final int font = 2130968729;
        public static final int fontProviderAuthority = 2130968731;
        public static final int fontProviderCerts = 2130968732;
        public static final int fontProviderFetchStrategy = 2130968734;
        public static final int fontProviderFetchTimeout = 2130968735;
        public static final int fontProviderPackage = 2130968736;
        public static final int fontProviderQuery = 2130968737;
        public static final int fontStyle = 2130968739;
        public static final int fontVariationSettings = 2130968740;
        public static final int fontWeight = 2130968741;
        public static final int ttcIndex = 2130968888;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099756;
        public static final int notification_icon_bg_color = 2131099757;
        public static final int ripple_material_light = 2131099768;
        public static final int secondary_text_default_material_light = 2131099770;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165283;
        public static final int compat_button_inset_vertical_material = 2131165284;
        public static final int compat_button_padding_horizontal_material = 2131165285;
        public static final int compat_button_padding_vertical_material = 2131165286;
        public static final int compat_control_corner_material = 2131165287;
        public static final int compat_notification_large_icon_max_height = 2131165288;
        public static final int compat_notification_large_icon_max_width = 2131165289;
        public static final int notification_action_icon_size = 2131165300;
        public static final int notification_action_text_size = 2131165301;
        public static final int notification_big_circle_margin = 2131165302;
        public static final int notification_content_margin_start = 2131165303;
        public static final int notification_large_icon_height = 2131165304;
        public static final int notification_large_icon_width = 2131165305;
        public static final int notification_main_column_padding_top = 2131165306;
        public static final int notification_media_narrow_margin = 2131165307;
        public static final int notification_right_icon_size = 2131165308;
        public static final int notification_right_side_padding_top = 2131165309;
        public static final int notification_small_icon_background_padding = 2131165310;
        public static final int notification_small_icon_size_as_large = 2131165311;
        public static final int notification_subtext_size = 2131165312;
        public static final int notification_top_pad = 2131165313;
        public static final int notification_top_pad_large_text = 2131165314;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230887;
        public static final int notification_bg = 2131230888;
        public static final int notification_bg_low = 2131230889;
        public static final int notification_bg_low_normal = 2131230890;
        public static final int notification_bg_low_pressed = 2131230891;
        public static final int notification_bg_normal = 2131230892;
        public static final int notification_bg_normal_pressed = 2131230893;
        public static final int notification_icon_background = 2131230894;
        public static final int notification_template_icon_bg = 2131230896;
        public static final int notification_template_icon_low_bg = 2131230897;
        public static final int notification_tile_bg = 2131230898;
        public static final int notify_panel_notification_icon_bg = 2131230899;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296303;
        public static final int action_divider = 2131296305;
        public static final int action_image = 2131296306;
        public static final int action_text = 2131296312;
        public static final int actions = 2131296313;
        public static final int async = 2131296322;
        public static final int blocking = 2131296326;
        public static final int chronometer = 2131296358;
        public static final int forever = 2131296403;
        public static final int icon = 2131296409;
        public static final int icon_group = 2131296410;
        public static final int info = 2131296414;
        public static final int italic = 2131296418;
        public static final int line1 = 2131296425;
        public static final int line3 = 2131296426;
        public static final int normal = 2131296437;
        public static final int notification_background = 2131296438;
        public static final int notification_main_column = 2131296439;
        public static final int notification_main_column_container = 2131296440;
        public static final int right_icon = 2131296459;
        public static final int right_side = 2131296460;
        public static final int tag_transition_group = 2131296514;
        public static final int tag_unhandled_key_event_manager = 2131296515;
        public static final int tag_unhandled_key_listeners = 2131296516;
        public static final int text = 2131296518;
        public static final int text2 = 2131296519;
        public static final int time = 2131296522;
        public static final int title = 2131296523;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361797;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492911;
        public static final int notification_action_tombstone = 2131492912;
        public static final int notification_template_custom_big = 2131492919;
        public static final int notification_template_icon_group = 2131492920;
        public static final int notification_template_part_chronometer = 2131492924;
        public static final int notification_template_part_time = 2131492925;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624060;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689722;
        public static final int TextAppearance_Compat_Notification_Info = 2131689723;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689725;
        public static final int TextAppearance_Compat_Notification_Time = 2131689728;
        public static final int TextAppearance_Compat_Notification_Title = 2131689730;
        public static final int Widget_Compat_NotificationActionContainer = 2131689846;
        public static final int Widget_Compat_NotificationActionText = 2131689847;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968615, 2130968760};
        public static final int[] FontFamily = {2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968729, 2130968739, 2130968740, 2130968741, 2130968888};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
