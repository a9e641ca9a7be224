/*
 * Holds only compile-time int constants and int arrays, grouped into nested static classes that
 * carry no state, and no method computes anything. In h, each int index constant selects one slot
 * of the array with the same prefix, so an array and its index constants must be changed together.
 * The other nested classes each hold single named int values.
 */
package android.support.resources;

/**
 * Every scalar field here is a static final int with a constant initializer, so Java inlines its
 * value into any class that reads it, and a changed value reaches those classes only when they are
 * recompiled.
 */
public final class a
{

    public static final class h
    {

        /**
         * Indices into the three-entry FontFamilyFont array, covering 0 to 2 once each; for
         * example FontFamilyFont_font = 1 selects the middle entry, 2130772310.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * Indices into the six-entry FontFamily array, covering 0 to 5 once each; for example
         * FontFamily_fontProviderCerts = 3 selects the fourth entry, 2130772306, and
         * fontProviderFetchTimeout = 5 selects the last.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * The index constants above rely on the order of these entries, so inserting or reordering
         * entries shifts every index after the change.
         */
        public static final int FontFamily[] = {
            2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308
        };
        public static final int FontFamilyFont[] = {
            2130772309, 2130772310, 2130772311
        };

        /**
         * Instances hold nothing because every member is static; the same is true of each nested
         * class constructor below.
         */
        public h()
        {
        }
    }

    public static final class g
    {

        public static final int status_bar_notification_info_overflow = 2131230747;

        public g()
        {
        }
    }

    public static final class f
    {

        /**
         * Values in a group are not consecutive: notification_action_tombstone is 2130903102 while
         * notification_template_custom_big is 2130903109, so no constant can be derived from
         * another by adding an offset.
         */
        public static final int notification_action = 2130903101;
        public static final int notification_action_tombstone = 2130903102;
        public static final int notification_template_custom_big = 2130903109;
        public static final int notification_template_icon_group = 2130903110;
        public static final int notification_template_part_chronometer = 2130903114;
        public static final int notification_template_part_time = 2130903115;

        public f()
        {
        }
    }

    public static final class e
    {

        public static final int status_bar_notification_info_maxnum = 2131558410;

        public e()
        {
        }
    }

    public static final class d
    {

        /**
         * Fields are declared in name order, not value order; line1, at 2131689504, is lower than
         * action_container, at 2131689755, so reading these fields in order does not give sorted
         * values.
         */
        public static final int action_container = 2131689755;
        public static final int action_divider = 2131689762;
        public static final int action_image = 2131689756;
        public static final int action_text = 2131689757;
        public static final int actions = 2131689771;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int chronometer = 2131689767;
        public static final int forever = 2131689616;
        public static final int icon = 2131689648;
        public static final int icon_group = 2131689772;
        public static final int info = 2131689768;
        public static final int italic = 2131689617;
        public static final int line1 = 2131689504;
        public static final int line3 = 2131689505;
        public static final int normal = 2131689580;
        public static final int notification_background = 2131689770;
        public static final int notification_main_column = 2131689764;
        public static final int notification_main_column_container = 2131689763;
        public static final int right_icon = 2131689769;
        public static final int right_side = 2131689765;
        public static final int text = 2131689527;
        public static final int text2 = 2131689528;
        public static final int time = 2131689766;
        public static final int title = 2131689534;

        public d()
        {
        }
    }

    public static final class c
    {

        public static final int notification_action_background = 2130837667;
        public static final int notification_bg = 2130837668;
        public static final int notification_bg_low = 2130837669;
        public static final int notification_bg_low_normal = 2130837670;
        public static final int notification_bg_low_pressed = 2130837671;
        public static final int notification_bg_normal = 2130837672;
        public static final int notification_bg_normal_pressed = 2130837673;
        public static final int notification_icon_background = 2130837674;
        public static final int notification_template_icon_bg = 2130837693;
        public static final int notification_template_icon_low_bg = 2130837694;
        public static final int notification_tile_bg = 2130837675;
        public static final int notify_panel_notification_icon_bg = 2130837676;

        public c()
        {
        }
    }

    public static final class b
    {

        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        /**
         * Values in b do not rise with declaration order either:
         * notification_content_margin_start, 2131361820, is lower than the neighbouring
         * notification_big_circle_margin, 2131361970.
         */
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;

        public b()
        {
        }
    }

    public static final class a_2
    {

        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;

        public a_2()
        {
        }
    }


    /**
     * The outer class also has only an empty constructor, and its nested classes are reached
     * statically, as in a.d.title, without any instance.
     */
    public a()
    {
    }
}
