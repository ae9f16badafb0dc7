package androidx.core;

public final class R {
    private R() {}

    public static final class layout {
        public static final int notification_action = 2131296290;
        public static final int notification_action_tombstone = 2131296291;
        public static final int notification_template_custom_big = 2131296298;
        public static final int notification_template_icon_group = 2131296299;
        public static final int notification_template_part_chronometer = 2131296303;
        public static final int notification_template_part_time = 2131296304;

        private layout() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230725;

        private integer() {}
    }

    public static final class id {
        // fields androidx.core 1.5.0 classes need (ViewCompat.<clinit> etc.)
        public static final int accessibility_action_clickable_span = 2131165400;
        public static final int tag_accessibility_actions = 2131165401;
        public static final int tag_accessibility_clickable_spans = 2131165402;
        public static final int tag_accessibility_heading = 2131165403;
        public static final int tag_accessibility_pane_title = 2131165404;
        public static final int tag_on_apply_window_listener = 2131165405;
        public static final int tag_on_receive_content_listener = 2131165406;
        public static final int tag_on_receive_content_mime_types = 2131165407;
        public static final int tag_screen_reader_focusable = 2131165408;
        public static final int tag_state_description = 2131165409;
        public static final int tag_window_insets_animation_callback = 2131165410;
        public static final int accessibility_custom_action_0 = 2131165411;
        public static final int accessibility_custom_action_1 = 2131165412;
        public static final int accessibility_custom_action_2 = 2131165413;
        public static final int accessibility_custom_action_3 = 2131165414;
        public static final int accessibility_custom_action_4 = 2131165415;
        public static final int accessibility_custom_action_5 = 2131165416;
        public static final int accessibility_custom_action_6 = 2131165417;
        public static final int accessibility_custom_action_7 = 2131165418;
        public static final int accessibility_custom_action_8 = 2131165419;
        public static final int accessibility_custom_action_9 = 2131165420;
        public static final int accessibility_custom_action_10 = 2131165421;
        public static final int accessibility_custom_action_11 = 2131165422;
        public static final int accessibility_custom_action_12 = 2131165423;
        public static final int accessibility_custom_action_13 = 2131165424;
        public static final int accessibility_custom_action_14 = 2131165425;
        public static final int accessibility_custom_action_15 = 2131165426;
        public static final int accessibility_custom_action_16 = 2131165427;
        public static final int accessibility_custom_action_17 = 2131165428;
        public static final int accessibility_custom_action_18 = 2131165429;
        public static final int accessibility_custom_action_19 = 2131165430;
        public static final int accessibility_custom_action_20 = 2131165431;
        public static final int accessibility_custom_action_21 = 2131165432;
        public static final int accessibility_custom_action_22 = 2131165433;
        public static final int accessibility_custom_action_23 = 2131165434;
        public static final int accessibility_custom_action_24 = 2131165435;
        public static final int accessibility_custom_action_25 = 2131165436;
        public static final int accessibility_custom_action_26 = 2131165437;
        public static final int accessibility_custom_action_27 = 2131165438;
        public static final int accessibility_custom_action_28 = 2131165439;
        public static final int accessibility_custom_action_29 = 2131165440;
        public static final int accessibility_custom_action_30 = 2131165441;
        public static final int accessibility_custom_action_31 = 2131165442;

        public static final int action_container = 2131165198;

        public static final int action_divider = 2131165200;

        public static final int action_image = 2131165201;

        public static final int action_text = 2131165207;

        public static final int actions = 2131165208;
        public static final int async = 2131165216;
        public static final int blocking = 2131165219;
        public static final int chronometer = 2131165230;
        public static final int forever = 2131165258;
        public static final int icon = 2131165263;
        public static final int icon_group = 2131165264;
        public static final int info = 2131165270;
        public static final int italic = 2131165271;

        public static final int line1 = 2131165274;
        public static final int line3 = 2131165275;
        public static final int normal = 2131165285;

        public static final int notification_background = 2131165286;

        public static final int notification_main_column = 2131165287;

        public static final int notification_main_column_container = 2131165288;

        public static final int right_icon = 2131165296;

        public static final int right_side = 2131165297;
        public static final int tag_transition_group = 2131165330;
        public static final int tag_unhandled_key_event_manager = 2131165331;
        public static final int tag_unhandled_key_listeners = 2131165332;
        public static final int text = 2131165334;
        public static final int text2 = 2131165335;

        public static final int time = 2131165338;
        public static final int title = 2131165339;

        private id() {}
    }

    public static final class drawable {

        public static final int notification_action_background = 2131099762;

        public static final int notification_bg = 2131099763;

        public static final int notification_bg_low = 2131099764;

        public static final int notification_bg_low_normal = 2131099765;

        public static final int notification_bg_low_pressed = 2131099766;

        public static final int notification_bg_normal = 2131099767;

        public static final int notification_bg_normal_pressed = 2131099768;

        public static final int notification_icon_background = 2131099769;

        public static final int notification_template_icon_bg = 2131099770;

        public static final int notification_template_icon_low_bg = 2131099771;

        public static final int notification_tile_bg = 2131099772;

        public static final int notify_panel_notification_icon_bg = 2131099774;

        private drawable() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034187;
        public static final int compat_button_inset_vertical_material = 2131034188;
        public static final int compat_button_padding_horizontal_material = 2131034189;
        public static final int compat_button_padding_vertical_material = 2131034190;
        public static final int compat_control_corner_material = 2131034191;
        public static final int compat_notification_large_icon_max_height = 2131034192;
        public static final int compat_notification_large_icon_max_width = 2131034193;
        public static final int notification_action_icon_size = 2131034203;
        public static final int notification_action_text_size = 2131034204;

        public static final int notification_big_circle_margin = 2131034205;
        public static final int notification_content_margin_start = 2131034206;
        public static final int notification_large_icon_height = 2131034207;

        public static final int notification_large_icon_width = 2131034208;
        public static final int notification_main_column_padding_top = 2131034209;
        public static final int notification_media_narrow_margin = 2131034210;

        public static final int notification_right_icon_size = 2131034211;
        public static final int notification_right_side_padding_top = 2131034212;

        public static final int notification_small_icon_background_padding = 2131034213;

        public static final int notification_small_icon_size_as_large = 2131034214;

        public static final int notification_subtext_size = 2131034215;

        public static final int notification_top_pad = 2131034216;

        public static final int notification_top_pad_large_text = 2131034217;

        private dimen() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968650;
        public static final int notification_icon_bg_color = 2130968651;
        public static final int ripple_material_light = 2130968662;
        public static final int secondary_text_default_material_light = 2130968664;

        private color() {}
    }

    public static final class attr {
        public static final int fontProviderSystemFontFamily = 2130837800;
        public static final int alpha = 2130837546;

        public static final int font = 2130837633;
        public static final int fontProviderAuthority = 2130837635;
        public static final int fontProviderCerts = 2130837636;
        public static final int fontProviderFetchStrategy = 2130837637;
        public static final int fontProviderFetchTimeout = 2130837638;
        public static final int fontProviderPackage = 2130837639;
        public static final int fontProviderQuery = 2130837640;
        public static final int fontStyle = 2130837641;
        public static final int fontVariationSettings = 2130837642;
        public static final int fontWeight = 2130837643;
        public static final int ttcIndex = 2130837786;

        private attr() {}
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131493099;

        public static final int TextAppearance_Compat_Notification_Info = 2131493100;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131493102;

        public static final int TextAppearance_Compat_Notification_Time = 2131493105;

        public static final int TextAppearance_Compat_Notification_Title = 2131493107;

        public static final int Widget_Compat_NotificationActionContainer = 2131493213;

        public static final int Widget_Compat_NotificationActionText = 2131493214;

        private style() {}
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131427427;

        private string() {}
    }

    public static final class styleable {
        public static final int FontFamily_fontProviderSystemFontFamily = 6;

        public static final int ColorStateListItem_alpha = 2;

        public static final int ColorStateListItem_android_alpha = 1;

        public static final int ColorStateListItem_android_color = 0;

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

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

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

        public static final int[] ColorStateListItem = {
                16843173, 16843551, 2130837546
        };

        public static final int[] FontFamily = {
                   R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery,
                R.attr.fontProviderSystemFontFamily
        };

        public static final int[] FontFamilyFont = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130837633, 2130837641,
                2130837642, 2130837643, 2130837786
        };

        public static final int[] GradientColor = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051
        };

        public static final int[] GradientColorItem = {
                16843173, 16844052
        };

        private styleable() {}
    }
}
