/*
 * Defines a flat table of 529 named int constants inside the nested Ids class, so other code can
 * refer to each number by name rather than by its literal. There are no methods and no mutable
 * state. Names appear in code-point order, uppercase before lowercase, and the values rise by
 * exactly one along that order from 2131296256 to 2131296784, so every value is distinct. Each
 * field is a constant variable, so reading one does not trigger initialization of the class that
 * holds it.
 */
package com.aldevel.app.yourcloset;

/**
 * The class is final, so it cannot be subclassed. Its only member is the nested Ids class, and
 * callers reach a constant through the qualified form Resources.Ids followed by the field name.
 */
public final class Resources {
    /**
     * A static nested class, so its constants can be read without any Resources instance. Every
     * field is public static final int with a literal initializer, which makes it a compile-time
     * constant. The compiler copies the number into each class that reads it, so a changed value
     * here reaches other classes only when they are recompiled. The same property lets any of
     * these names serve as a case label in a switch over an int, and since all values differ, any
     * mix of them compiles without duplicate-label errors.
     */
    public static final class Ids {
        /**
         * The uppercase names come first because capital letters have lower code points than
         * lowercase ones. ALT holds the base value 2131296256 at position zero. Every later
         * constant equals this base plus its zero-based position in the list, so SYM, at position
         * 5, is 2131296256 + 5 = 2131296261.
         */
        public static final int ALT = 2131296256;
        public static final int CTRL = 2131296257;
        public static final int FUNCTION = 2131296258;
        public static final int META = 2131296259;
        public static final int SHIFT = 2131296260;
        public static final int SYM = 2131296261;
        /**
         * action0 sorts ahead of actionAsClothes because the digit 0 has a lower code point than
         * any letter. It continues directly after SYM with 2131296262, which is position 6.
         */
        public static final int action0 = 2131296262;
        public static final int actionAsClothes = 2131296263;
        public static final int actionAsOutfit = 2131296264;
        public static final int actionIgnore = 2131296265;
        public static final int action_add_collection = 2131296266;
        public static final int action_add_item = 2131296267;
        public static final int action_add_item_calendar = 2131296268;
        public static final int action_add_item_packing = 2131296269;
        public static final int action_add_items_calendar = 2131296270;
        public static final int action_add_items_collection = 2131296271;
        public static final int action_add_outfit_calendar = 2131296272;
        public static final int action_add_outfit_items_to_packing = 2131296273;
        public static final int action_add_outfit_packing = 2131296274;
        public static final int action_add_outfits_calendar = 2131296275;
        public static final int action_add_outfits_items_to_packing = 2131296276;
        public static final int action_add_parent_category = 2131296277;
        public static final int action_add_to_collection = 2131296278;
        public static final int action_align_center = 2131296279;
        public static final int action_apply = 2131296280;
        public static final int action_apply_replace = 2131296281;
        /**
         * action_bar is followed directly by its suffixed forms, from action_bar_activity_content
         * through action_bar_title. The six names of that family after action_bar run from
         * 2131296283 to 2131296288. A bare name sorts ahead of any longer name that starts with
         * it, so the base name here takes the lowest value of its family, 2131296282.
         */
        public static final int action_bar = 2131296282;
        public static final int action_bar_activity_content = 2131296283;
        public static final int action_bar_container = 2131296284;
        public static final int action_bar_root = 2131296285;
        public static final int action_bar_spinner = 2131296286;
        public static final int action_bar_subtitle = 2131296287;
        public static final int action_bar_title = 2131296288;
        public static final int action_change_background_color = 2131296289;
        public static final int action_change_color_threshold = 2131296290;
        public static final int action_change_item_category = 2131296291;
        public static final int action_change_items_category = 2131296292;
        public static final int action_change_outfit_category = 2131296293;
        public static final int action_change_outfits_category = 2131296294;
        public static final int action_container = 2131296295;
        public static final int action_context_bar = 2131296296;
        public static final int action_create_outfit = 2131296297;
        public static final int action_create_today_outfit = 2131296298;
        public static final int action_delete_item = 2131296299;
        public static final int action_delete_outfit = 2131296300;
        public static final int action_divider = 2131296301;
        public static final int action_done_category_select = 2131296302;
        public static final int action_duplicate_outfit = 2131296303;
        public static final int action_edit_category = 2131296304;
        public static final int action_edit_category_list = 2131296305;
        public static final int action_edit_item = 2131296306;
        public static final int action_edit_outfit = 2131296307;
        public static final int action_edit_outfit_category = 2131296308;
        public static final int action_filter_category = 2131296309;
        public static final int action_filter_color = 2131296310;
        public static final int action_image = 2131296311;
        public static final int action_intro = 2131296312;
        public static final int action_item_clear_filter = 2131296313;
        public static final int action_item_detail_select_apply = 2131296314;
        public static final int action_item_search_apply = 2131296315;
        public static final int action_menu_divider = 2131296316;
        public static final int action_menu_presenter = 2131296317;
        public static final int action_mode_bar = 2131296318;
        public static final int action_mode_bar_stub = 2131296319;
        public static final int action_mode_close_button = 2131296320;
        public static final int action_outfit_category = 2131296321;
        public static final int action_pick_catalog_item_color = 2131296322;
        public static final int action_price_range = 2131296323;
        public static final int action_remove_filter = 2131296324;
        public static final int action_remove_item = 2131296325;
        public static final int action_replace_camera = 2131296326;
        public static final int action_replace_gallery = 2131296327;
        public static final int action_replace_image = 2131296328;
        public static final int action_save = 2131296329;
        public static final int action_search = 2131296330;
        public static final int action_select = 2131296331;
        public static final int action_select_category = 2131296332;
        public static final int action_share_item = 2131296333;
        public static final int action_share_outfit = 2131296334;
        public static final int action_shop_search = 2131296335;
        public static final int action_show_all_outfits = 2131296336;
        public static final int action_sort_products = 2131296337;
        public static final int action_start_outfit = 2131296338;
        public static final int action_text = 2131296339;
        public static final int action_trash = 2131296340;
        public static final int action_undo = 2131296341;
        /**
         * action_zoom closes the action_ run at position 86, so its value is 2131296256 + 86 =
         * 2131296342. actions follows directly with 2131296343 because s sorts after the
         * underscore.
         */
        public static final int action_zoom = 2131296342;
        public static final int actions = 2131296343;
        /**
         * The activity_ names take the eleven consecutive values 2131296344 to 2131296354 in
         * alphabetical order. activity_color_picker and activity_color_select share everything up
         * to the final word and still get separate adjacent values.
         */
        public static final int activity_app_intro = 2131296344;
        public static final int activity_chooser_view_content = 2131296345;
        public static final int activity_color_picker = 2131296346;
        public static final int activity_color_select = 2131296347;
        public static final int activity_edit_category_recycler = 2131296348;
        public static final int activity_item_detail_modify = 2131296349;
        public static final int activity_item_details = 2131296350;
        public static final int activity_item_search = 2131296351;
        public static final int activity_item_stats = 2131296352;
        public static final int activity_shop_product = 2131296353;
        public static final int activity_shopping = 2131296354;
        public static final int add = 2131296355;
        public static final int add_category_for_group_button = 2131296356;
        public static final int add_to_closet_button = 2131296357;
        public static final int additional_item_count = 2131296358;
        public static final int adjust_height = 2131296359;
        public static final int adjust_width = 2131296360;
        /**
         * alertTitle sorts before all because its third character, e, comes before l. The case of
         * the letters after that point plays no part in the ordering.
         */
        public static final int alertTitle = 2131296361;
        public static final int all = 2131296362;
        public static final int always = 2131296363;
        public static final int app_bar = 2131296364;
        public static final int async = 2131296365;
        public static final int auto = 2131296366;
        /**
         * autoOutfitHolder comes right after auto, 2131296366, and takes 2131296367, because a
         * bare name precedes every name that extends it.
         */
        public static final int autoOutfitHolder = 2131296367;
        public static final int avg_items_per_outfit = 2131296368;
        public static final int background = 2131296369;
        public static final int backup_header = 2131296370;
        public static final int baseline = 2131296371;
        public static final int basic = 2131296372;
        public static final int beginning = 2131296373;
        public static final int best_value_clothes = 2131296374;
        public static final int blocking = 2131296375;
        public static final int bottom = 2131296376;
        public static final int bottom_nav = 2131296377;
        public static final int bottom_section = 2131296378;
        public static final int bottom_separator = 2131296379;
        public static final int buttonPanel = 2131296380;
        public static final int button_table = 2131296381;
        public static final int calendar = 2131296382;
        public static final int calendar_day_label = 2131296383;
        public static final int calendar_day_preview_image = 2131296384;
        public static final int calendar_days = 2131296385;
        public static final int calendar_frame = 2131296386;
        public static final int calendar_header = 2131296387;
        public static final int calendar_month_label = 2131296388;
        public static final int camera_preview = 2131296389;
        public static final int cancel_action = 2131296390;
        public static final int card_view = 2131296391;
        /**
         * The category_list_ names form two families, header and item. Each has a bare form
         * followed by _count and _image, in that order because c sorts before i.
         * category_list_header, category_list_header_count and category_list_header_image hold
         * 2131296392 to 2131296394, and the item family continues with 2131296395 to 2131296397.
         */
        public static final int category_list_header = 2131296392;
        public static final int category_list_header_count = 2131296393;
        public static final int category_list_header_image = 2131296394;
        public static final int category_list_item = 2131296395;
        public static final int category_list_item_count = 2131296396;
        public static final int category_list_item_image = 2131296397;
        public static final int center = 2131296398;
        public static final int center_horizontal = 2131296399;
        public static final int center_vertical = 2131296400;
        public static final int chains = 2131296401;
        public static final int check_info_button = 2131296402;
        public static final int checkbox = 2131296403;
        public static final int checking_iap = 2131296404;
        public static final int chronometer = 2131296405;
        public static final int clip_horizontal = 2131296406;
        public static final int clip_vertical = 2131296407;
        public static final int clothes_never_used_in_outfits = 2131296408;
        public static final int collapseActionView = 2131296409;
        public static final int collection_count = 2131296410;
        public static final int collection_image = 2131296411;
        public static final int collection_name = 2131296412;
        /**
         * color precedes the camel-case names colorCheckbox through colorSelectorView, because the
         * bare name sorts first and uppercase letters rank below the underscore. Only after those
         * four does color_count appear, at 2131296418, five above color at 2131296413.
         */
        public static final int color = 2131296413;
        public static final int colorCheckbox = 2131296414;
        public static final int colorPreview = 2131296415;
        public static final int colorSelectionImage = 2131296416;
        public static final int colorSelectorView = 2131296417;
        public static final int color_count = 2131296418;
        public static final int color_filter_label = 2131296419;
        public static final int color_filter_result_area = 2131296420;
        public static final int color_filter_toolbar_preview = 2131296421;
        public static final int color_image = 2131296422;
        public static final int color_matcher_area = 2131296423;
        public static final int color_palette = 2131296424;
        public static final int color_picker_panel = 2131296425;
        /**
         * color_preview, 2131296426, and colorPreview, 2131296415, are separate constants eleven
         * apart. A reference spelled one way never yields the other's value, so the exact spelling
         * decides which number a caller gets.
         */
        public static final int color_preview = 2131296426;
        public static final int color_preview_area = 2131296427;
        public static final int color_select_frame = 2131296428;
        public static final int color_selector_area = 2131296429;
        public static final int color_threshold = 2131296430;
        /**
         * column and column_reverse take the adjacent values 2131296431 and 2131296432. The same
         * bare-then-_reverse pairing appears later with row and with wrap.
         */
        public static final int column = 2131296431;
        public static final int column_reverse = 2131296432;
        public static final int container = 2131296433;
        public static final int contentPanel = 2131296434;
        public static final int content_frame = 2131296435;
        public static final int coordinator = 2131296436;
        public static final int crop_image = 2131296437;
        public static final int custom = 2131296438;
        public static final int customPanel = 2131296439;
        public static final int cut_image = 2131296440;
        public static final int dark = 2131296441;
        public static final int date_label_area = 2131296442;
        public static final int decor_content_parent = 2131296443;
        public static final int default_activity_button = 2131296444;
        public static final int delete_category_button = 2131296445;
        /**
         * delete_collection_area comes before delete_collection_button, 2131296446 before
         * 2131296447, because a sorts before b. The delete_outfit_category_ pair and the edit_
         * area and button pairs follow the same order.
         */
        public static final int delete_collection_area = 2131296446;
        public static final int delete_collection_button = 2131296447;
        public static final int delete_outfit_category_area = 2131296448;
        public static final int delete_outfit_category_button = 2131296449;
        public static final int description = 2131296450;
        public static final int design_bottom_sheet = 2131296451;
        public static final int design_menu_item_action_area = 2131296452;
        public static final int design_menu_item_action_area_stub = 2131296453;
        public static final int design_menu_item_text = 2131296454;
        public static final int design_navigation_view = 2131296455;
        public static final int dialog_layout = 2131296456;
        public static final int disableHome = 2131296457;
        /**
         * The divider_ names follow the spelling of the number word, not its numeric order.
         * divider_eight is 2131296458, divider_one is 2131296462, and divider_two comes last at
         * 2131296467. Any code that steps through them by adding one to a value visits them in
         * this alphabetical order, not from one to ten.
         */
        public static final int divider_eight = 2131296458;
        public static final int divider_five = 2131296459;
        public static final int divider_four = 2131296460;
        public static final int divider_nine = 2131296461;
        public static final int divider_one = 2131296462;
        public static final int divider_seven = 2131296463;
        public static final int divider_six = 2131296464;
        public static final int divider_ten = 2131296465;
        public static final int divider_three = 2131296466;
        public static final int divider_two = 2131296467;
        public static final int done = 2131296468;
        public static final int drawer_layout = 2131296469;
        public static final int edit_category_button = 2131296470;
        public static final int edit_category_recycler_list_view = 2131296471;
        public static final int edit_category_start_tab = 2131296472;
        public static final int edit_category_text = 2131296473;
        public static final int edit_collection_area = 2131296474;
        public static final int edit_collection_button = 2131296475;
        public static final int edit_item_cost = 2131296476;
        public static final int edit_item_notes = 2131296477;
        public static final int edit_outfit_category_area = 2131296478;
        public static final int edit_outfit_category_button = 2131296479;
        public static final int edit_outfit_notes = 2131296480;
        public static final int edit_query = 2131296481;
        public static final int end = 2131296482;
        public static final int end_padder = 2131296483;
        public static final int enterAlways = 2131296484;
        public static final int enterAlwaysCollapsed = 2131296485;
        public static final int exitUntilCollapsed = 2131296486;
        public static final int expand_activities_button = 2131296487;
        public static final int expandableListView = 2131296488;
        public static final int expanded_menu = 2131296489;
        public static final int export_header = 2131296490;
        public static final int fab = 2131296491;
        public static final int fab_apply_color_filter = 2131296492;
        public static final int feature_top_text = 2131296493;
        public static final int fill = 2131296494;
        public static final int fill_horizontal = 2131296495;
        public static final int fill_vertical = 2131296496;
        public static final int fixed = 2131296497;
        public static final int flex_end = 2131296498;
        public static final int flex_start = 2131296499;
        public static final int forever = 2131296500;
        public static final int general_header = 2131296501;
        public static final int generatedOutfitList = 2131296502;
        public static final int ghost_view = 2131296503;
        public static final int go_premium_button = 2131296504;
        /**
         * header_text_1 and header_text_2 take 2131296505 and 2131296506. Here the digit suffixes
         * happen to agree with the numeric order because 1 sorts before 2.
         */
        public static final int header_text_1 = 2131296505;
        public static final int header_text_2 = 2131296506;
        public static final int help_web_view = 2131296507;
        public static final int home = 2131296508;
        public static final int homeAsUp = 2131296509;
        public static final int hue_selector = 2131296510;
        public static final int icon = 2131296511;
        public static final int icon_group = 2131296512;
        public static final int icon_only = 2131296513;
        public static final int ifRoom = 2131296514;
        /**
         * image, imageView and image_view are three distinct constants with the consecutive values
         * 2131296515, 2131296516 and 2131296517. The camel-case form precedes the underscore form
         * because V sorts below the underscore.
         */
        public static final int image = 2131296515;
        public static final int imageView = 2131296516;
        public static final int image_view = 2131296517;
        public static final int indicator_container = 2131296518;
        public static final int info = 2131296519;
        public static final int intro = 2131296520;
        public static final int italic = 2131296521;
        /**
         * Several item_ entries come as a triple of a bare name, a _label form and a _value form.
         * item_brand, item_brand_label and item_brand_value hold 2131296522 to 2131296524. The
         * bare name always takes the lowest value of the three, and _label precedes _value because
         * l sorts before v.
         */
        public static final int item_brand = 2131296522;
        public static final int item_brand_label = 2131296523;
        public static final int item_brand_value = 2131296524;
        public static final int item_category = 2131296525;
        public static final int item_category_label = 2131296526;
        public static final int item_category_value = 2131296527;
        public static final int item_checked_circle = 2131296528;
        public static final int item_color_box = 2131296529;
        public static final int item_color_label = 2131296530;
        public static final int item_cost_label = 2131296531;
        public static final int item_cost_section = 2131296532;
        public static final int item_cost_value = 2131296533;
        public static final int item_count_area = 2131296534;
        public static final int item_date = 2131296535;
        public static final int item_date_label = 2131296536;
        public static final int item_date_value = 2131296537;
        public static final int item_description = 2131296538;
        public static final int item_detail_add_value = 2131296539;
        public static final int item_detail_color = 2131296540;
        public static final int item_detail_color_list = 2131296541;
        public static final int item_detail_color_value = 2131296542;
        public static final int item_detail_header = 2131296543;
        public static final int item_detail_select_check = 2131296544;
        public static final int item_detail_select_value = 2131296545;
        public static final int item_detail_select_values = 2131296546;
        public static final int item_fabric = 2131296547;
        public static final int item_fabric_label = 2131296548;
        public static final int item_fabric_value = 2131296549;
        public static final int item_image = 2131296550;
        public static final int item_imported_box = 2131296551;
        public static final int item_label = 2131296552;
        /**
         * item_last_worn, item_last_worn_count and item_last_worn_label follow a bare, _count,
         * _label order, with the values 2131296553 to 2131296555. The same order appears with
         * item_outfits and with item_worn.
         */
        public static final int item_last_worn = 2131296553;
        public static final int item_last_worn_count = 2131296554;
        public static final int item_last_worn_label = 2131296555;
        public static final int item_laundry_switch = 2131296556;
        public static final int item_note_buttons = 2131296557;
        public static final int item_notes = 2131296558;
        public static final int item_notes_text = 2131296559;
        /**
         * item_outfits, item_outfits_count and item_outfits_label hold 2131296560 to 2131296562.
         * The _count form comes before the _label form because c sorts before l.
         */
        public static final int item_outfits = 2131296560;
        public static final int item_outfits_count = 2131296561;
        public static final int item_outfits_label = 2131296562;
        public static final int item_search = 2131296563;
        public static final int item_season = 2131296564;
        public static final int item_season_label = 2131296565;
        public static final int item_season_value = 2131296566;
        public static final int item_size = 2131296567;
        public static final int item_size_label = 2131296568;
        public static final int item_size_value = 2131296569;
        public static final int item_status = 2131296570;
        public static final int item_status_label = 2131296571;
        public static final int item_status_value = 2131296572;
        public static final int item_touch_helper_previous_elevation = 2131296573;
        public static final int item_unchecked_circle = 2131296574;
        public static final int item_view_pager = 2131296575;
        public static final int item_worn = 2131296576;
        public static final int item_worn_count = 2131296577;
        public static final int item_worn_label = 2131296578;
        public static final int largeLabel = 2131296579;
        public static final int least_worn_clothes = 2131296580;
        public static final int least_worn_outfits = 2131296581;
        public static final int left = 2131296582;
        public static final int light = 2131296583;
        /**
         * line1 and line3 are adjacent, 2131296584 and 2131296585. A value follows the name's
         * position in the list, not the digit inside the name.
         */
        public static final int line1 = 2131296584;
        public static final int line3 = 2131296585;
        public static final int list = 2131296586;
        public static final int listMode = 2131296587;
        public static final int list_item = 2131296588;
        public static final int loadingPanel = 2131296589;
        public static final int look_view = 2131296590;
        public static final int main = 2131296591;
        public static final int main_controls = 2131296592;
        public static final int manual_edit = 2131296593;
        public static final int masked = 2131296594;
        public static final int match_percent_label = 2131296595;
        public static final int match_percent_selector = 2131296596;
        public static final int media_actions = 2131296597;
        public static final int menuItem = 2131296598;
        public static final int menu_bottom = 2131296599;
        public static final int menu_top = 2131296600;
        public static final int message = 2131296601;
        public static final int middle = 2131296602;
        public static final int mini = 2131296603;
        public static final int most_worn_clothes = 2131296604;
        public static final int most_worn_outfits = 2131296605;
        public static final int multiply = 2131296606;
        /**
         * The seventeen nav_ names run from nav_add_clothes at 2131296607 to nav_view at
         * 2131296623. nav_menu and nav_view sort among the others purely by spelling.
         */
        public static final int nav_add_clothes = 2131296607;
        public static final int nav_auto_outfits = 2131296608;
        public static final int nav_calendar = 2131296609;
        public static final int nav_closet = 2131296610;
        public static final int nav_closet_category = 2131296611;
        public static final int nav_closet_color = 2131296612;
        public static final int nav_help = 2131296613;
        public static final int nav_import_clothes = 2131296614;
        public static final int nav_looks = 2131296615;
        public static final int nav_menu = 2131296616;
        public static final int nav_packing = 2131296617;
        public static final int nav_rate = 2131296618;
        public static final int nav_scan_color = 2131296619;
        public static final int nav_settings = 2131296620;
        public static final int nav_shop = 2131296621;
        public static final int nav_stats = 2131296622;
        public static final int nav_view = 2131296623;
        public static final int navigation_header_container = 2131296624;
        public static final int never = 2131296625;
        public static final int new_color = 2131296626;
        public static final int new_folder_name = 2131296627;
        public static final int next = 2131296628;
        public static final int next_month_button = 2131296629;
        public static final int none = 2131296630;
        public static final int normal = 2131296631;
        public static final int notification_background = 2131296632;
        public static final int notification_main_column = 2131296633;
        public static final int notification_main_column_container = 2131296634;
        public static final int nowrap = 2131296635;
        public static final int number_of_clothes_never_used = 2131296636;
        public static final int number_of_outfits_never_used = 2131296637;
        /**
         * The outfit_ names mirror the item_ patterns. outfit_category is followed by _count,
         * _image and _name at 2131296638 to 2131296641, and outfit_last_worn and outfit_worn each
         * take three consecutive values, in the bare, _count, _label order.
         */
        public static final int outfit_category = 2131296638;
        public static final int outfit_category_count = 2131296639;
        public static final int outfit_category_image = 2131296640;
        public static final int outfit_category_name = 2131296641;
        public static final int outfit_description = 2131296642;
        public static final int outfit_last_worn = 2131296643;
        public static final int outfit_last_worn_count = 2131296644;
        public static final int outfit_last_worn_label = 2131296645;
        public static final int outfit_note_buttons = 2131296646;
        public static final int outfit_notes = 2131296647;
        public static final int outfit_notes_text = 2131296648;
        public static final int outfit_view_pager = 2131296649;
        public static final int outfit_worn = 2131296650;
        public static final int outfit_worn_count = 2131296651;
        public static final int outfit_worn_label = 2131296652;
        public static final int outfits_never_worn = 2131296653;
        public static final int packed = 2131296654;
        public static final int parallax = 2131296655;
        public static final int parent = 2131296656;
        public static final int parentPanel = 2131296657;
        public static final int parent_matrix = 2131296658;
        public static final int pin = 2131296659;
        public static final int prev_month_button = 2131296660;
        public static final int preview_bar = 2131296661;
        public static final int previous_color = 2131296662;
        public static final int product_bottom_bar = 2131296663;
        public static final int product_image = 2131296664;
        public static final int product_name = 2131296665;
        public static final int product_price = 2131296666;
        public static final int product_price_label = 2131296667;
        public static final int progress_circular = 2131296668;
        public static final int progress_horizontal = 2131296669;
        public static final int radio = 2131296670;
        public static final int reorder_category_button = 2131296671;
        public static final int repairImage = 2131296672;
        public static final int repairToolbar = 2131296673;
        public static final int replacementItemImage = 2131296674;
        public static final int restore_default = 2131296675;
        public static final int right = 2131296676;
        public static final int right_icon = 2131296677;
        public static final int right_side = 2131296678;
        public static final int rotate_controls = 2131296679;
        public static final int rotate_image = 2131296680;
        /**
         * row and row_reverse hold 2131296681 and 2131296682. This matches the column pair, whose
         * values are exactly 250 lower.
         */
        public static final int row = 2131296681;
        public static final int row_reverse = 2131296682;
        public static final int saturation_value_selector = 2131296683;
        public static final int save_color_threshold = 2131296684;
        public static final int save_image_matrix = 2131296685;
        public static final int save_item_cost = 2131296686;
        public static final int save_item_notes = 2131296687;
        public static final int save_non_transition_alpha = 2131296688;
        public static final int save_outfit_notes = 2131296689;
        public static final int save_scale_type = 2131296690;
        public static final int screen = 2131296691;
        /**
         * scroll is followed by scrollIndicatorDown, scrollIndicatorUp and scrollView, all
         * camel-case, before scrollable. This is because uppercase letters sort below lowercase a,
         * so scrollable ends up at 2131296696, four above scroll.
         */
        public static final int scroll = 2131296692;
        public static final int scrollIndicatorDown = 2131296693;
        public static final int scrollIndicatorUp = 2131296694;
        public static final int scrollView = 2131296695;
        public static final int scrollable = 2131296696;
        public static final int search_badge = 2131296697;
        public static final int search_bar = 2131296698;
        public static final int search_button = 2131296699;
        public static final int search_close_btn = 2131296700;
        public static final int search_edit_frame = 2131296701;
        public static final int search_go_btn = 2131296702;
        public static final int search_mag_icon = 2131296703;
        public static final int search_plate = 2131296704;
        public static final int search_src_text = 2131296705;
        public static final int search_voice_btn = 2131296706;
        public static final int seek_bar = 2131296707;
        public static final int select_category_button = 2131296708;
        public static final int select_dialog_listview = 2131296709;
        public static final int selectedColorListView = 2131296710;
        public static final int selected_catalog_color = 2131296711;
        public static final int selector_actions = 2131296712;
        public static final int selector_labels = 2131296713;
        public static final int shop_product_image = 2131296714;
        public static final int shortcut = 2131296715;
        public static final int showCustom = 2131296716;
        public static final int showHome = 2131296717;
        public static final int showTitle = 2131296718;
        public static final int show_item_outfits = 2131296719;
        public static final int skip = 2131296720;
        public static final int slider_controls = 2131296721;
        public static final int smallLabel = 2131296722;
        public static final int snackbar_action = 2131296723;
        public static final int snackbar_text = 2131296724;
        public static final int snap = 2131296725;
        public static final int space_around = 2131296726;
        public static final int space_between = 2131296727;
        public static final int spacer = 2131296728;
        public static final int split_action_bar = 2131296729;
        public static final int spread = 2131296730;
        public static final int spread_inside = 2131296731;
        public static final int src_atop = 2131296732;
        public static final int src_in = 2131296733;
        public static final int src_over = 2131296734;
        public static final int standard = 2131296735;
        public static final int start = 2131296736;
        public static final int status_bar_latest_event_content = 2131296737;
        public static final int stretch = 2131296738;
        public static final int submenuarrow = 2131296739;
        public static final int submit_area = 2131296740;
        public static final int tabMode = 2131296741;
        public static final int tap_erase = 2131296742;
        /**
         * This stretch shows the full code-point order in one place. First comes the bare text,
         * then text2 with a digit, then the uppercase textSpacerNoButtons, textSpacerNoTitle and
         * textView, then text_input_password_toggle with an underscore, and last the lowercase
         * textinput_counter and textinput_error. The values run from 2131296743 to 2131296750.
         */
        public static final int text = 2131296743;
        public static final int text2 = 2131296744;
        public static final int textSpacerNoButtons = 2131296745;
        public static final int textSpacerNoTitle = 2131296746;
        public static final int textView = 2131296747;
        public static final int text_input_password_toggle = 2131296748;
        public static final int textinput_counter = 2131296749;
        public static final int textinput_error = 2131296750;
        public static final int threshold_selector = 2131296751;
        public static final int time = 2131296752;
        /**
         * title, titleDividerNoCustom and title_template hold 2131296753 to 2131296755. Once more
         * the camel-case name sits between the bare name and the underscore form.
         */
        public static final int title = 2131296753;
        public static final int titleDividerNoCustom = 2131296754;
        public static final int title_template = 2131296755;
        public static final int toolbar = 2131296756;
        public static final int toolbar_shadow = 2131296757;
        public static final int top = 2131296758;
        public static final int topPanel = 2131296759;
        public static final int top_section = 2131296760;
        public static final int total_number_of_clothes = 2131296761;
        public static final int total_number_of_outfits = 2131296762;
        public static final int total_value_of_closet = 2131296763;
        public static final int touch_outside = 2131296764;
        /**
         * The five transition_ names take 2131296765 to 2131296769.
         * transition_scene_layoutid_cache sorts after transition_position because s follows p.
         */
        public static final int transition_current_scene = 2131296765;
        public static final int transition_layout_save = 2131296766;
        public static final int transition_position = 2131296767;
        public static final int transition_scene_layoutid_cache = 2131296768;
        public static final int transition_transform = 2131296769;
        public static final int uniform = 2131296770;
        public static final int up = 2131296771;
        public static final int useLogo = 2131296772;
        public static final int view_item_help = 2131296773;
        public static final int view_notes_button = 2131296774;
        public static final int view_offset_helper = 2131296775;
        public static final int view_outfit_help = 2131296776;
        public static final int view_pager = 2131296777;
        public static final int visible = 2131296778;
        public static final int wide = 2131296779;
        public static final int withText = 2131296780;
        public static final int worst_value_clothes = 2131296781;
        public static final int wrap = 2131296782;
        public static final int wrap_content = 2131296783;
        /**
         * wrap_reverse is the last entry, at position 528 with the value 2131296784, so there are
         * 529 constants in all. A name appended at the end would take 2131296785 to keep the
         * values contiguous. A name inserted mid-list would need every later value raised by one
         * for each value to stay equal to the base plus its position. The largest int leaves
         * 16186863 values above this one.
         */
        public static final int wrap_reverse = 2131296784;
    }
}
