package com.norvilix.nyx;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;
    public static int blue1 = 0x7f060022;
    public static int blue2 = 0x7f060023;
    public static int blue300 = 0x7f060024;
    public static int blue400 = 0x7f060025;
    public static int blue500 = 0x7f060026;
    public static int blue800 = 0x7f060027;
    public static int blueGrey500 = 0x7f060028;
    public static int bootsplash_background = 0x7f060029;
    public static int gray1 = 0x7f0600b8;
    public static int gray2 = 0x7f0600b9;
    public static int gray3 = 0x7f0600ba;
    public static int gray4 = 0x7f0600bb;
    public static int gray5 = 0x7f0600bc;
    public static int gray6 = 0x7f0600bd;
    public static int green1 = 0x7f0600be;
    public static int green2 = 0x7f0600bf;
    public static int green200 = 0x7f0600c0;
    public static int green250 = 0x7f0600c1;
    public static int green300 = 0x7f0600c2;
    public static int grey0 = 0x7f0600c3;
    public static int grey300 = 0x7f0600c4;
    public static int grey600 = 0x7f0600c5;
    public static int grey800 = 0x7f0600c6;
    public static int grey900 = 0x7f0600c7;
    public static int ic_launcher_background = 0x7f0600ca;
    public static int navGray = 0x7f06035a;
    public static int orange1 = 0x7f06035e;
    public static int orange2 = 0x7f06035f;
    public static int orange500 = 0x7f060360;
    public static int panelGray1 = 0x7f060361;
    public static int panelGray2 = 0x7f060362;
    public static int pink1 = 0x7f060363;
    public static int pink2 = 0x7f060364;
    public static int pink300 = 0x7f060365;
    public static int purple1 = 0x7f06036e;
    public static int purple2 = 0x7f06036f;
    public static int purple600 = 0x7f060370;
    public static int purple700 = 0x7f060371;
    public static int purple900 = 0x7f060372;
    public static int red1 = 0x7f060373;
    public static int red2 = 0x7f060374;
    public static int red300 = 0x7f060375;
    public static int red400 = 0x7f060376;
    public static int red450 = 0x7f060377;
    public static int red500 = 0x7f060378;
    public static int status_bar_background = 0x7f06037f;
    public static int white = 0x7f0603e1;
    public static int yellow1 = 0x7f0603e2;
    public static int yellow2 = 0x7f0603e3;
    public static int yellow500 = 0x7f0603e4;
  }

  public static final class drawable {
    private drawable() {}

    public static int afternoon_peak = 0x7f080086;
    public static int afternoon_peak_ramp_up = 0x7f080087;
    public static int bedtime_window = 0x7f08008b;
    public static int bootsplash_logo = 0x7f08008d;
    public static int energy_schedule_widget_preview = 0x7f0800ca;
    public static int ic_media_pause = 0x7f080157;
    public static int ic_media_play = 0x7f080158;
    public static int ic_media_stop = 0x7f080159;
    public static int ic_stat_onesignal_default = 0x7f080161;
    public static int ic_stat_rise = 0x7f080162;
    public static int late_day_ramp_down = 0x7f080164;
    public static int midday_dip = 0x7f08018c;
    public static int moon = 0x7f08018d;
    public static int moon_with_glow = 0x7f08018e;
    public static int morning_peak = 0x7f08018f;
    public static int morning_peak_ramp_up = 0x7f080190;
    public static int morning_ramp_down = 0x7f080191;
    public static int night_stars = 0x7f0801b9;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f0801ba;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0801bb;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0801bc;
    public static int relaxation_artwork = 0x7f0801d2;
    public static int rn_edit_text_material = 0x7f0801d4;
    public static int sleep_inertia = 0x7f0801e0;
    public static int src_components_bottomsheetheader_arrow = 0x7f0801e2;
    public static int src_components_sleeptrendscharts_images_bluegradientlightningbolt = 0x7f0801e3;
    public static int src_components_widgetbottomsheet_images_calendar = 0x7f0801e4;
    public static int src_components_widgetbottomsheet_images_widget_android = 0x7f0801e5;
    public static int src_features_alarm_components_alarmeditbar_images_barbackground = 0x7f0801e6;
    public static int src_features_alarm_images_alarm_intro_watch_benefits = 0x7f0801e7;
    public static int src_features_alarm_images_alarm_intro_watch_gentle_wake = 0x7f0801e8;
    public static int src_features_alarm_images_alarm_intro_watch_gentle_wake_alternate = 0x7f0801e9;
    public static int src_features_alarm_images_alarm_intro_watch_reminders = 0x7f0801ea;
    public static int src_features_alarm_images_alarm_intro_watch_time_1 = 0x7f0801eb;
    public static int src_features_alarm_images_alarm_intro_watch_time_2 = 0x7f0801ec;
    public static int src_features_alarm_images_alarmintrohero = 0x7f0801ed;
    public static int src_features_alarm_images_charge = 0x7f0801ee;
    public static int src_features_alarm_images_force_quit = 0x7f0801ef;
    public static int src_features_alarm_images_heart = 0x7f0801f0;
    public static int src_features_alarm_images_vibration = 0x7f0801f1;
    public static int src_features_audio_images_lock_screen_app_icon = 0x7f0801f2;
    public static int src_features_audio_images_sessionitembackground_breathing = 0x7f0801f3;
    public static int src_features_audio_images_sessionitembackground_relaxation = 0x7f0801f4;
    public static int src_features_audio_images_sessionitembackground_visual = 0x7f0801f5;
    public static int src_features_calendar_components_insitucalendarimportintro_images_calendarimportintrohero = 0x7f0801f6;
    public static int src_features_calendar_images_applecalendaricon = 0x7f0801f7;
    public static int src_features_calendar_images_applecheckmark = 0x7f0801f8;
    public static int src_features_calendar_images_calendar_how_it_works_1 = 0x7f0801f9;
    public static int src_features_calendar_images_calendar_how_it_works_2 = 0x7f0801fa;
    public static int src_features_energygoal_images_best_ever_time_series = 0x7f0801fb;
    public static int src_features_energygoal_images_better_day_time_series = 0x7f0801fc;
    public static int src_features_energygoal_images_close_modal_icon = 0x7f0801fd;
    public static int src_features_energygoal_images_energy_bar_flag_all_time_best = 0x7f0801fe;
    public static int src_features_energygoal_images_energy_bar_flag_lg_good = 0x7f0801ff;
    public static int src_features_energygoal_images_energy_bar_flag_lg_great = 0x7f080200;
    public static int src_features_energygoal_images_energy_bar_flag_lg_ok = 0x7f080201;
    public static int src_features_energygoal_images_energy_bar_flag_lg_weak = 0x7f080202;
    public static int src_features_energygoal_images_energy_bar_flag_sm_good = 0x7f080203;
    public static int src_features_energygoal_images_energy_bar_flag_sm_great = 0x7f080204;
    public static int src_features_energygoal_images_energy_bar_flag_sm_ok = 0x7f080205;
    public static int src_features_energygoal_images_energy_bar_flag_sm_weak = 0x7f080206;
    public static int src_features_energygoal_images_energy_goal_bar_background_slice = 0x7f080207;
    public static int src_features_energygoal_images_recent_best_time_series = 0x7f080208;
    public static int src_features_habits_habits_bluelightcontrolhabit_images_avoidlightnotification = 0x7f080209;
    public static int src_features_habits_habits_bluelightcontrolhabit_images_bluelighthero = 0x7f08020a;
    public static int src_features_habits_habits_bluelightcontrolhabit_images_getlightnotification = 0x7f08020b;
    public static int src_features_habits_habits_melatoninsupplementhabit_images_melatoninsupplementshero = 0x7f08020c;
    public static int src_features_habits_habits_melatoninwindowhabit_components_lowstreaksharebutton_components_ellipse_background = 0x7f08020d;
    public static int src_features_habits_habits_morningroutinehabit_images_morningroutinehero = 0x7f08020e;
    public static int src_features_habits_habits_sleepqualityhabit_components_sleepqualityinsightmodal_images_illustrationhormones = 0x7f08020f;
    public static int src_features_habits_habits_sleepqualityhabit_components_sleepqualityinsightmodal_images_illustrationinertia = 0x7f080210;
    public static int src_features_habits_habits_sleepqualityhabit_components_sleepqualityinsightmodal_images_illustrationinvest = 0x7f080211;
    public static int src_features_habits_habits_sleepqualityhabit_components_sleepqualityinsightmodal_images_illustrationnap = 0x7f080212;
    public static int src_features_habits_habits_sleepqualityhabit_components_sleepqualityinsightmodal_images_illustrationrelax = 0x7f080213;
    public static int src_features_mattresstracking_images_phone_plugged_in = 0x7f080214;
    public static int src_features_mattresstracking_images_phone_unplugged = 0x7f080215;
    public static int src_features_partnercouse_assets_howitworks = 0x7f080216;
    public static int src_features_paywall_images_50_off = 0x7f080217;
    public static int src_features_paywall_images_paywall_background = 0x7f080218;
    public static int src_features_paywall_images_relaxation = 0x7f080219;
    public static int src_features_paywall_images_small_logo = 0x7f08021a;
    public static int src_features_paywall_screens_applepay_assets_header = 0x7f08021b;
    public static int src_features_paywall_screens_assets_accessedpausedbackground = 0x7f08021c;
    public static int src_features_paywall_screens_assets_appicon = 0x7f08021d;
    public static int src_features_paywall_screens_assets_espn = 0x7f08021e;
    public static int src_features_paywall_screens_assets_fingerpointingblue = 0x7f08021f;
    public static int src_features_paywall_screens_assets_hbr = 0x7f080220;
    public static int src_features_paywall_screens_assets_monthlyinsightsheader = 0x7f080221;
    public static int src_features_paywall_screens_assets_nyt = 0x7f080222;
    public static int src_features_paywall_screens_assets_purple_gradient = 0x7f080223;
    public static int src_features_paywall_screens_assets_radialbackground = 0x7f080224;
    public static int src_features_paywall_screens_assets_today = 0x7f080225;
    public static int src_features_paywall_screens_assets_winback_paywall_background = 0x7f080226;
    public static int src_features_supplements_images_app_icon = 0x7f080227;
    public static int src_features_toolstab_components_toolcard_images_toolheaderbraindump = 0x7f080228;
    public static int src_features_toolstab_components_toolcard_images_toolheaderenvironment = 0x7f080229;
    public static int src_features_toolstab_components_toolcard_images_toolheaderplanaboost = 0x7f08022a;
    public static int src_features_toolstab_components_toolcard_images_toolheaderrelaxationbreathing = 0x7f08022b;
    public static int src_features_toolstab_components_toolcard_images_toolheaderrelaxationmuscle = 0x7f08022c;
    public static int src_features_toolstab_components_toolcard_images_toolheaderrelaxationreducestress = 0x7f08022d;
    public static int src_features_toolstab_components_toolcard_images_toolheaderscheduleactivity = 0x7f08022e;
    public static int src_features_toolstab_components_toolcard_images_toolheadersleepdetectionmattress = 0x7f08022f;
    public static int src_features_toolstab_components_toolcard_images_toolheadersleepdetectionnightstand = 0x7f080230;
    public static int src_features_toolstab_components_toolcard_images_toolheadersleepdetectionwearable = 0x7f080231;
    public static int src_features_toolstab_components_toolcard_images_toolheadersleepquality = 0x7f080232;
    public static int src_features_toolstab_components_toolcard_images_toolheadersleepreset = 0x7f080233;
    public static int src_features_toolstab_components_toolcard_images_toolheadersmartalarm = 0x7f080234;
    public static int src_features_trywithoutacard_assets_alarmicon = 0x7f080235;
    public static int src_features_trywithoutacard_assets_energyicon = 0x7f080236;
    public static int src_features_trywithoutacard_assets_icon_habit_bedtime = 0x7f080237;
    public static int src_features_trywithoutacard_assets_learnicon = 0x7f080238;
    public static int src_features_trywithoutacard_assets_monitoricon = 0x7f080239;
    public static int src_features_trywithoutacard_assets_routineicon = 0x7f08023a;
    public static int src_features_trywithoutacard_assets_sleepdebticon = 0x7f08023b;
    public static int src_features_waketimegoal_components_habitcarouselcards_images_bluelight = 0x7f08023c;
    public static int src_features_waketimegoal_components_habitcarouselcards_images_caffeine = 0x7f08023d;
    public static int src_features_waketimegoal_components_habitcarouselcards_images_eveningroutine = 0x7f08023e;
    public static int src_features_waketimegoal_components_habitcarouselcards_images_melatonin = 0x7f08023f;
    public static int src_features_waketimegoal_components_habitcarouselcards_images_morningroutine = 0x7f080240;
    public static int src_images_app_icon = 0x7f080241;
    public static int src_images_brain_dump_intro = 0x7f080242;
    public static int src_images_circadian_example = 0x7f080243;
    public static int src_images_connect_arrow = 0x7f080244;
    public static int src_images_csd_intro_bg = 0x7f080245;
    public static int src_images_denied_motion = 0x7f080246;
    public static int src_images_denied_motion_ios12 = 0x7f080247;
    public static int src_images_design_system_complete_fill_green2 = 0x7f080248;
    public static int src_images_design_system_complete_green2 = 0x7f080249;
    public static int src_images_design_system_complete_panelgray2 = 0x7f08024a;
    public static int src_images_design_system_fit_gray4 = 0x7f08024b;
    public static int src_images_design_system_fitbit_gray4 = 0x7f08024c;
    public static int src_images_design_system_garmin_gray4 = 0x7f08024d;
    public static int src_images_design_system_health_connect_gray4 = 0x7f08024e;
    public static int src_images_design_system_health_gray4 = 0x7f08024f;
    public static int src_images_design_system_reminder_purple2 = 0x7f080250;
    public static int src_images_design_system_ribbon_with_check_yellow2 = 0x7f080251;
    public static int src_images_design_system_sleep_sensing_gray4 = 0x7f080252;
    public static int src_images_design_system_thumb_up_white = 0x7f080253;
    public static int src_images_design_system_thumb_up_yellow2 = 0x7f080254;
    public static int src_images_design_system_time_outline_purple2 = 0x7f080255;
    public static int src_images_design_system_touch_purple2 = 0x7f080256;
    public static int src_images_design_system_touch_yellow2 = 0x7f080257;
    public static int src_images_eclipse = 0x7f080258;
    public static int src_images_evening_forecast_intro = 0x7f080259;
    public static int src_images_google_fit_icon = 0x7f08025a;
    public static int src_images_google_fit_icon_2 = 0x7f08025b;
    public static int src_images_google_health_step_battery_android = 0x7f08025c;
    public static int src_images_google_health_step_partner_apps_android = 0x7f08025d;
    public static int src_images_google_health_step_permissions_android = 0x7f08025e;
    public static int src_images_google_permission_primer = 0x7f08025f;
    public static int src_images_google_permission_primer_error = 0x7f080260;
    public static int src_images_health_connect_icon = 0x7f080261;
    public static int src_images_health_settings_header = 0x7f080262;
    public static int src_images_icon_alert = 0x7f080263;
    public static int src_images_icon_alert1 = 0x7f080264;
    public static int src_images_icon_alert2 = 0x7f080265;
    public static int src_images_icon_alert3 = 0x7f080266;
    public static int src_images_icon_back = 0x7f080267;
    public static int src_images_icon_back_arrow = 0x7f080268;
    public static int src_images_icon_bedtime = 0x7f080269;
    public static int src_images_icon_caret = 0x7f08026a;
    public static int src_images_icon_check = 0x7f08026b;
    public static int src_images_icon_close = 0x7f08026c;
    public static int src_images_icon_down = 0x7f08026d;
    public static int src_images_icon_fitbit = 0x7f08026e;
    public static int src_images_icon_garmin = 0x7f08026f;
    public static int src_images_icon_google_health = 0x7f080270;
    public static int src_images_icon_health_kit = 0x7f080271;
    public static int src_images_icon_info = 0x7f080272;
    public static int src_images_icon_minus_white = 0x7f080273;
    public static int src_images_icon_motion = 0x7f080274;
    public static int src_images_icon_motion_ios12 = 0x7f080275;
    public static int src_images_icon_notification_type = 0x7f080276;
    public static int src_images_icon_notifications = 0x7f080277;
    public static int src_images_icon_notifications2 = 0x7f080278;
    public static int src_images_icon_peak = 0x7f080279;
    public static int src_images_icon_phone_number = 0x7f08027a;
    public static int src_images_icon_plan = 0x7f08027b;
    public static int src_images_icon_plus_white = 0x7f08027c;
    public static int src_images_icon_privacy = 0x7f08027d;
    public static int src_images_icon_profile_purple = 0x7f08027e;
    public static int src_images_icon_profile_white = 0x7f08027f;
    public static int src_images_icon_push_notifications = 0x7f080280;
    public static int src_images_icon_question = 0x7f080281;
    public static int src_images_icon_right = 0x7f080282;
    public static int src_images_icon_rise = 0x7f080283;
    public static int src_images_icon_rise_square = 0x7f080284;
    public static int src_images_icon_samsung_health = 0x7f080285;
    public static int src_images_icon_settings = 0x7f080286;
    public static int src_images_icon_sleep = 0x7f080287;
    public static int src_images_icon_sleep_ios12 = 0x7f080288;
    public static int src_images_icon_status = 0x7f080289;
    public static int src_images_icon_steps = 0x7f08028a;
    public static int src_images_icon_time = 0x7f08028b;
    public static int src_images_icon_tips = 0x7f08028c;
    public static int src_images_icon_toggle_on = 0x7f08028d;
    public static int src_images_icon_trends = 0x7f08028e;
    public static int src_images_icon_up = 0x7f08028f;
    public static int src_images_icon_waketime = 0x7f080290;
    public static int src_images_image_fitbit_screenshot = 0x7f080291;
    public static int src_images_image_garmin_screenshot = 0x7f080292;
    public static int src_images_image_phone_motion = 0x7f080293;
    public static int src_images_ipad_bg_blur_landscape = 0x7f080294;
    public static int src_images_ipad_bg_blur_portrait = 0x7f080295;
    public static int src_images_isomorphic_health_settings = 0x7f080296;
    public static int src_images_moon_with_gradient = 0x7f080297;
    public static int src_images_permission_health = 0x7f080298;
    public static int src_images_permission_health_ios12 = 0x7f080299;
    public static int src_images_phone_motion = 0x7f08029a;
    public static int src_images_physical_activity_perm = 0x7f08029b;
    public static int src_images_relaxation_intro_1 = 0x7f08029c;
    public static int src_images_relaxation_intro_2 = 0x7f08029d;
    public static int src_images_relaxation_intro_3 = 0x7f08029e;
    public static int src_images_rise_logo_lockup = 0x7f08029f;
    public static int src_images_risecirclelockup = 0x7f0802a0;
    public static int src_images_set_bedtime = 0x7f0802a1;
    public static int src_images_sleep_data_intro = 0x7f0802a2;
    public static int src_images_sleep_need_intro = 0x7f0802a3;
    public static int src_images_sleep_reset_reminder = 0x7f0802a4;
    public static int src_images_spinner_gradient_ring = 0x7f0802a5;
    public static int src_images_spinner_gradient_ring_vignette = 0x7f0802a6;
    public static int src_images_tab_icon_energy = 0x7f0802a7;
    public static int src_images_tab_icon_habits = 0x7f0802a8;
    public static int src_images_tab_icon_insights = 0x7f0802a9;
    public static int src_images_tab_icon_profile = 0x7f0802aa;
    public static int src_images_tab_icon_progress = 0x7f0802ab;
    public static int src_images_tab_icon_sleep = 0x7f0802ac;
    public static int src_images_tab_icon_tools = 0x7f0802ad;
    public static int src_images_tooltip_circadian = 0x7f0802ae;
    public static int src_images_tooltip_sleepdata = 0x7f0802af;
    public static int src_screens_homescreen_components_lowstreakbanner_radialcircle = 0x7f0802b0;
    public static int src_screens_onboardingscreen_paywall_components_giftmodal_gift_background = 0x7f0802b1;
    public static int src_screens_profilescreen_components_calendarconnectionbutton_calendarconnectionbanner = 0x7f0802b2;
    public static int src_screens_referralsscreen_assets_hero = 0x7f0802b3;
    public static int src_screens_schedule_screens_energyscreen_components_movingsleepenergyschedulemodal_assets_bluelight = 0x7f0802b4;
    public static int src_screens_schedule_screens_energyscreen_components_movingsleepenergyschedulemodal_assets_melatonin = 0x7f0802b5;
    public static int src_screens_schedule_screens_energyscreen_components_onboardingfeaturecarousel_assets_heropage1 = 0x7f0802b6;
    public static int src_screens_schedule_screens_energyscreen_components_onboardingfeaturecarousel_assets_heropage2 = 0x7f0802b7;
    public static int src_screens_schedule_screens_energyscreen_components_onboardingfeaturecarousel_assets_heropage_alarm = 0x7f0802b8;
    public static int src_screens_schedule_screens_energyscreen_images_sadparrot = 0x7f0802b9;
    public static int src_screens_schedule_screens_energyscreen_images_stars = 0x7f0802ba;
    public static int src_screens_schedule_screens_energyscreenv3_components_bookacall_assets_heads = 0x7f0802bb;
    public static int src_screens_schedule_screens_energyscreenv3_components_bookacall_assets_plus = 0x7f0802bc;
    public static int src_screens_schedule_screens_energyscreenv3_components_bookacall_assets_riseplus = 0x7f0802bd;
    public static int src_screens_schedule_screens_energyscreenv3_components_bookacall_assets_waves = 0x7f0802be;
    public static int src_screens_schedule_screens_energyscreenv3_components_movingsleepenergyschedulemodal_assets_bluelight = 0x7f0802bf;
    public static int src_screens_schedule_screens_energyscreenv3_components_movingsleepenergyschedulemodal_assets_melatonin = 0x7f0802c0;
    public static int src_screens_schedule_screens_energyscreenv3_components_onboardingfeaturecarousel_assets_heropage1 = 0x7f0802c1;
    public static int src_screens_schedule_screens_energyscreenv3_components_onboardingfeaturecarousel_assets_heropage2 = 0x7f0802c2;
    public static int src_screens_schedule_screens_energyscreenv3_components_onboardingfeaturecarousel_assets_heropage_alarm = 0x7f0802c3;
    public static int src_screens_stripemanagementscreen_images_energyicon = 0x7f0802c4;
    public static int src_screens_stripemanagementscreen_images_icon_sr_sm = 0x7f0802c5;
    public static int src_screens_stripemanagementscreen_images_learnicon = 0x7f0802c6;
    public static int src_screens_stripemanagementscreen_images_lightbulb = 0x7f0802c7;
    public static int src_screens_stripemanagementscreen_images_routineicon = 0x7f0802c8;
    public static int transition_late_day_ramp_down = 0x7f080365;
  }

  public static final class font {
    private font() {}

    public static int worksans = 0x7f090001;
    public static int worksans_black = 0x7f090002;
    public static int worksans_bold = 0x7f090003;
    public static int worksans_extrabold = 0x7f090004;
    public static int worksans_extralight = 0x7f090005;
    public static int worksans_light = 0x7f090006;
    public static int worksans_medium = 0x7f090007;
    public static int worksans_regular = 0x7f090008;
    public static int worksans_semibold = 0x7f090009;
    public static int worksans_thin = 0x7f09000a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0047;
  }

  public static final class layout {
    private layout() {}

    public static int energy_schedule_widget_preview_layout = 0x7f0d015c;
    public static int widget_loading = 0x7f0d0561;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int african_marimba_melody_103bpm_c_major = 0x7f120000;
    public static int cheerful_marimba_loop_happy_120bpm_c_major = 0x7f120001;
    public static int guitar_mixer_melody_130bpm_c_minor = 0x7f120007;
    public static int happy_bright_piano_loop_c_major = 0x7f120008;
    public static int happy_love_guitar_chords_100bpm_c_major = 0x7f120009;
    public static int happy_upbeat_synth_pluck_124bpm_c_minor = 0x7f12000a;
    public static int i_like_it_spicy_type_salsa_piano_106bpm_c_major = 0x7f12000b;
    public static int morning_music = 0x7f12000c;
    public static int mula_lo_fi_bouncy_chords_piano_melody_112bpm_c_major = 0x7f12000d;
    public static int silence = 0x7f12000e;
    public static int src_components_widgetbottomsheet_images_widget = 0x7f12000f;
    public static int src_components_widgetbottomsheet_images_widget_and_watch = 0x7f120010;
    public static int synth_guitar_song_loop_109bpm_c_major = 0x7f120011;
    public static int tyga_type_piano_melody_bright_loop_106bpm_c_major = 0x7f120012;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001e;
    public static int app_widget_energy_schedule_calculating = 0x7f13001f;
    public static int app_widget_energy_schedule_comparison = 0x7f130020;
    public static int app_widget_energy_schedule_description = 0x7f130021;
    public static int app_widget_energy_schedule_groggy = 0x7f130022;
    public static int app_widget_energy_schedule_ideal_sleep_need = 0x7f130023;
    public static int app_widget_energy_schedule_ideal_wake_up = 0x7f130024;
    public static int app_widget_energy_schedule_loading = 0x7f130025;
    public static int app_widget_energy_schedule_next_up = 0x7f130026;
    public static int app_widget_energy_schedule_refresh = 0x7f130027;
    public static int app_widget_energy_schedule_sleep_debt = 0x7f130028;
    public static int app_widget_energy_schedule_title_afternoon_peak = 0x7f130029;
    public static int app_widget_energy_schedule_title_bedtime_window = 0x7f13002a;
    public static int app_widget_energy_schedule_title_late_day_ramp_down = 0x7f13002b;
    public static int app_widget_energy_schedule_title_midday_dip = 0x7f13002c;
    public static int app_widget_energy_schedule_title_morning_peak = 0x7f13002d;
    public static int app_widget_energy_schedule_title_sleep_inertia = 0x7f13002e;
    public static int app_widget_energy_schedule_until = 0x7f13002f;
    public static int default_web_client_id = 0x7f1300b5;
    public static int facebook_app_id = 0x7f1300fd;
    public static int facebook_client_token = 0x7f1300fe;
    public static int firebase_database_url = 0x7f130103;
    public static int gcm_defaultSenderId = 0x7f130104;
    public static int google_api_key = 0x7f130108;
    public static int google_app_id = 0x7f130109;
    public static int google_crash_reporting_api_key = 0x7f13010a;
    public static int google_storage_bucket = 0x7f13010b;
    public static int project_id = 0x7f13019b;
  }

  public static final class style {
    private style() {}

    public static int AlertDialogTheme = 0x7f140002;
    public static int AppTheme = 0x7f14000e;
    public static int BootTheme = 0x7f14012a;
  }

  public static final class xml {
    private xml() {}

    public static int energy_schedule_widget_info = 0x7f160001;
  }
}
