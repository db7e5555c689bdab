package com.cyvofen.im;

public final class R {

    public static final class anim {
        public static final int anim = 2130968576;
        public static final int in_from_bottom = 2130968577;
        public static final int in_from_left = 2130968578;
        public static final int in_from_right = 2130968579;
        public static final int out_from_bottom = 2130968580;
        public static final int out_from_left = 2130968581;
        public static final int out_from_right = 2130968582;
    }

    public static final class attr {
        public static final int border_inside_color = 2130771971;
        public static final int border_outside_color = 2130771972;
        public static final int border_thickness = 2130771970;
    }

    public static final class drawable {
        public static final int chat_bottom_keyboard_press = 2130837506;
        public static final int chat_bottom_voice_button = 2130837507;
        public static final int chat_input_more_button = 2130837508;
        public static final int chat_message_bg_left = 2130837509;
        public static final int chat_message_image_mask_left = 2130837510;
        public static final int chat_message_image_mask_right = 2130837511;
        public static final int chat_message_image_press_right = 2130837512;
        public static final int chat_message_left_bg = 2130837513;
        public static final int chat_message_micro_report_left = 2130837514;
        public static final int chat_message_right_bg = 2130837515;
        public static final int chat_message_voice_left = 2130837516;
        public static final int chat_message_voice_right = 2130837517;
        public static final int chat_no_pic = 2130837518;
        public static final int chat_record_cancel = 2130837519;
        public static final int chat_record_duration_short = 2130837520;
        public static final int chat_retry_button = 2130837521;
        public static final int chat_voice_play_left_1 = 2130837522;
        public static final int chat_voice_play_left_2 = 2130837523;
        public static final int chat_voice_play_left_3 = 2130837524;
        public static final int chat_voice_play_right_1 = 2130837525;
        public static final int chat_voice_play_right_2 = 2130837526;
        public static final int chat_voice_play_right_3 = 2130837527;
        public static final int chat_voice_volumn_1 = 2130837528;
        public static final int chat_voice_volumn_2 = 2130837529;
        public static final int chat_voice_volumn_3 = 2130837530;
        public static final int chat_voice_volumn_4 = 2130837531;
        public static final int chat_voice_volumn_5 = 2130837532;
        public static final int doctor = 2130837536;
        public static final int doctor_default_pic = 2130837537;
        public static final int im_back_button = 2130837550;
        public static final int im_back_button_custom = 2130837551;
        public static final int im_input_more_card_button = 2130837552;
        public static final int im_input_more_microreport_button = 2130837553;
        public static final int im_input_more_pic_button = 2130837554;
        public static final int im_message_card_left_bg = 2130837555;
        public static final int im_message_card_right_bg = 2130837556;
        public static final int im_message_right_microreport_bg = 2130837557;
        public static final int im_message_score_left = 2130837558;
        public static final int im_message_voice_anim_left = 2130837559;
        public static final int im_message_voice_anim_right = 2130837560;
        public static final int im_overflow_button = 2130837561;
        public static final int im_score_star_gray = 2130837562;
        public static final int im_score_star_press = 2130837563;
        public static final int im_viewer_bar_color = 2130837564;
        public static final int shape_bottom_border = 2130837570;
        public static final int shape_circle = 2130837571;
        public static final int shape_rectangle_text = 2130837572;
        public static final int shape_top_border = 2130837573;
    }

    public static final class id {
        public static final int chat_input_audio_send_button = 2131361854;
        public static final int chat_input_layout = 2131361847;
        public static final int chat_input_more_button = 2131361855;
        public static final int chat_input_more_layout = 2131361857;
        public static final int chat_input_no_service_layout = 2131361848;
        public static final int chat_input_no_service_title = 2131361849;
        public static final int chat_input_score_layout = 2131361860;
        public static final int chat_input_score_ok_button = 2131361868;
        public static final int chat_input_score_star = 2131361862;
        public static final int chat_input_score_title = 2131361861;
        public static final int chat_input_select_service_button = 2131361850;
        public static final int chat_input_send_button = 2131361856;
        public static final int chat_input_text = 2131361853;
        public static final int chat_input_tool_layout = 2131361851;
        public static final int chat_message_list_view = 2131361870;
        public static final int chat_message_refresh_layout = 2131361869;
        public static final int chat_receiver_name = 2131361845;
        public static final int chat_top_left_button = 2131361844;
        public static final int chat_top_right_button = 2131361846;
        public static final int chat_voice_change_button = 2131361852;
        public static final int im_chat_bar_layout = 2131361843;
        public static final int im_chat_input_card_button = 2131361859;
        public static final int im_chat_input_picture_button = 2131361858;
        public static final int im_chat_menu_over = 2131362072;
        public static final int im_chat_menu_service = 2131362073;
        public static final int im_chat_menu_studio = 2131362071;
        public static final int im_chat_record_status_float = 2131361871;
        public static final int im_chat_record_status_short = 2131361872;
        public static final int im_family_list_item = 2131361874;
        public static final int im_family_list_item_name = 2131361875;
        public static final int im_image_progress = 2131361878;
        public static final int im_image_target = 2131361877;
        public static final int im_image_viewer_layout = 2131361876;
        public static final int im_input_score_star_0 = 2131361863;
        public static final int im_input_score_star_1 = 2131361864;
        public static final int im_input_score_star_2 = 2131361865;
        public static final int im_input_score_star_3 = 2131361866;
        public static final int im_input_score_star_4 = 2131361867;
        public static final int im_message_audio_duration_left = 2131361885;
        public static final int im_message_audio_duration_right = 2131361892;
        public static final int im_message_audio_progress_left = 2131361883;
        public static final int im_message_audio_progress_right = 2131361890;
        public static final int im_message_audio_retry_left = 2131361884;
        public static final int im_message_audio_retry_right = 2131361891;
        public static final int im_message_card_progress_left = 2131361902;
        public static final int im_message_card_progress_right = 2131361913;
        public static final int im_message_card_retry_left = 2131361903;
        public static final int im_message_card_retry_right = 2131361914;
        public static final int im_message_image_progress_left = 2131361920;
        public static final int im_message_image_progress_right = 2131361927;
        public static final int im_message_image_retry_left = 2131361921;
        public static final int im_message_image_retry_right = 2131361928;
        public static final int im_message_left_audio = 2131361879;
        public static final int im_message_left_audio_content = 2131361882;
        public static final int im_message_left_audio_header = 2131361881;
        public static final int im_message_left_audio_time = 2131361880;
        public static final int im_message_left_card = 2131361893;
        public static final int im_message_left_card_content = 2131361896;
        public static final int im_message_left_card_content_header = 2131361898;
        public static final int im_message_left_card_content_name = 2131361899;
        public static final int im_message_left_card_content_org_dep = 2131361901;
        public static final int im_message_left_card_content_title = 2131361900;
        public static final int im_message_left_card_header = 2131361895;
        public static final int im_message_left_card_text = 2131361897;
        public static final int im_message_left_card_time = 2131361894;
        public static final int im_message_left_image = 2131361915;
        public static final int im_message_left_image_content = 2131361918;
        public static final int im_message_left_image_header = 2131361917;
        public static final int im_message_left_image_mask = 2131361919;
        public static final int im_message_left_image_time = 2131361916;
        public static final int im_message_left_microreport = 2131361929;
        public static final int im_message_left_microreport_content = 2131361932;
        public static final int im_message_left_microreport_content_text = 2131361934;
        public static final int im_message_left_microreport_header = 2131361931;
        public static final int im_message_left_microreport_remark = 2131361933;
        public static final int im_message_left_microreport_time = 2131361930;
        public static final int im_message_left_score = 2131361945;
        public static final int im_message_left_score_content = 2131361948;
        public static final int im_message_left_score_header = 2131361947;
        public static final int im_message_left_score_time = 2131361946;
        public static final int im_message_left_text = 2131361959;
        public static final int im_message_left_text_content = 2131361962;
        public static final int im_message_left_text_header = 2131361961;
        public static final int im_message_left_text_time = 2131361960;
        public static final int im_message_microreport_progress_left = 2131361935;
        public static final int im_message_microreport_progress_right = 2131361943;
        public static final int im_message_microreport_retry_left = 2131361936;
        public static final int im_message_microreport_retry_right = 2131361944;
        public static final int im_message_right_audio = 2131361886;
        public static final int im_message_right_audio_content = 2131361889;
        public static final int im_message_right_audio_header = 2131361888;
        public static final int im_message_right_audio_time = 2131361887;
        public static final int im_message_right_card = 2131361904;
        public static final int im_message_right_card_content = 2131361907;
        public static final int im_message_right_card_content_header = 2131361909;
        public static final int im_message_right_card_content_name = 2131361910;
        public static final int im_message_right_card_content_org_dep = 2131361912;
        public static final int im_message_right_card_content_title = 2131361911;
        public static final int im_message_right_card_header = 2131361906;
        public static final int im_message_right_card_text = 2131361908;
        public static final int im_message_right_card_time = 2131361905;
        public static final int im_message_right_image = 2131361922;
        public static final int im_message_right_image_content = 2131361925;
        public static final int im_message_right_image_header = 2131361924;
        public static final int im_message_right_image_mask = 2131361926;
        public static final int im_message_right_image_time = 2131361923;
        public static final int im_message_right_microreport = 2131361937;
        public static final int im_message_right_microreport_content = 2131361940;
        public static final int im_message_right_microreport_content_text = 2131361942;
        public static final int im_message_right_microreport_header = 2131361939;
        public static final int im_message_right_microreport_remark = 2131361941;
        public static final int im_message_right_microreport_time = 2131361938;
        public static final int im_message_right_text = 2131361965;
        public static final int im_message_right_text_content = 2131361968;
        public static final int im_message_right_text_header = 2131361967;
        public static final int im_message_right_text_time = 2131361966;
        public static final int im_message_score = 2131361951;
        public static final int im_message_score_progress_left = 2131361949;
        public static final int im_message_score_retry_left = 2131361950;
        public static final int im_message_score_star_0 = 2131361952;
        public static final int im_message_score_star_1 = 2131361953;
        public static final int im_message_score_star_2 = 2131361954;
        public static final int im_message_score_star_3 = 2131361955;
        public static final int im_message_score_star_4 = 2131361956;
        public static final int im_message_system = 2131361957;
        public static final int im_message_system_content = 2131361958;
        public static final int im_message_text_progress_left = 2131361963;
        public static final int im_message_text_progress_right = 2131361969;
        public static final int im_message_text_retry_left = 2131361964;
        public static final int im_message_text_retry_right = 2131361970;
        public static final int im_micro_report_content = 2131361971;
        public static final int im_micro_report_content_size = 2131361972;
        public static final int im_select_family_list = 2131361873;
    }

    public static final class layout {
        public static final int im_actionbar_layout = 2130903051;
        public static final int im_activity_layout = 2130903052;
        public static final int im_family_activity_layout = 2130903053;
        public static final int im_family_list_item = 2130903054;
        public static final int im_image_viewer_layout = 2130903055;
        public static final int im_message_audio_left = 2130903056;
        public static final int im_message_audio_right = 2130903057;
        public static final int im_message_card_left = 2130903058;
        public static final int im_message_card_right = 2130903059;
        public static final int im_message_image_left = 2130903060;
        public static final int im_message_image_right = 2130903061;
        public static final int im_message_micro_report_left = 2130903062;
        public static final int im_message_micro_report_right = 2130903063;
        public static final int im_message_score_left = 2130903064;
        public static final int im_message_score_right = 2130903065;
        public static final int im_message_system = 2130903066;
        public static final int im_message_text_left = 2130903067;
        public static final int im_message_text_right = 2130903068;
        public static final int im_micro_report_activity_layout = 2130903069;
    }

    public static final class menu {
        public static final int im_menu = 2131558403;
    }

    public static final class raw {
        public static final int data = 2131099650;
    }

    public static final class string {
        public static final int app_name = 2131427341;
        public static final int demo_text = 2131427399;
        public static final int im_chat_input_audio_not_exist = 2131427421;
        public static final int im_chat_input_audio_send_button = 2131427422;
        public static final int im_chat_input_audio_send_button_cancel = 2131427423;
        public static final int im_chat_input_audio_send_button_press = 2131427424;
        public static final int im_chat_input_cancel = 2131427425;
        public static final int im_chat_input_more_text_card = 2131427426;
        public static final int im_chat_input_more_text_microreport = 2131427427;
        public static final int im_chat_input_more_text_picture = 2131427428;
        public static final int im_chat_input_no_service = 2131427429;
        public static final int im_chat_input_ok = 2131427430;
        public static final int im_chat_input_score_display = 2131427431;
        public static final int im_chat_input_select_service = 2131427432;
        public static final int im_chat_input_send = 2131427433;
        public static final int im_chat_input_service_expired = 2131427434;
        public static final int im_chat_item_over = 2131427435;
        public static final int im_chat_menu_clinic = 2131427436;
        public static final int im_chat_menu_over = 2131427437;
        public static final int im_chat_menu_patient = 2131427438;
        public static final int im_chat_menu_service = 2131427439;
        public static final int im_chat_retry_alert = 2131427440;
        public static final int im_chat_system_default_message = 2131427441;
        public static final int im_message_chat_for = 2131427442;
        public static final int im_message_chat_for_detail_age = 2131427443;
        public static final int im_message_chat_for_detail_gender = 2131427444;
        public static final int im_message_clinic_toast = 2131427445;
        public static final int im_message_gourd_present = 2131427446;
        public static final int im_message_image_null_toast = 2131427447;
        public static final int im_message_micro_report_detail = 2131427448;
        public static final int im_message_micro_report_remark = 2131427449;
        public static final int im_message_over_text = 2131427450;
        public static final int im_message_over_toast = 2131427451;
        public static final int im_message_score_toast = 2131427452;
        public static final int im_message_studio_invite = 2131427453;
        public static final int im_micro_report_alert_button = 2131427454;
        public static final int im_micro_report_alert_content = 2131427455;
        public static final int im_micro_report_alert_title = 2131427456;
        public static final int im_micro_report_ok = 2131427457;
        public static final int im_select_family = 2131427458;
        public static final int im_select_family_self = 2131427459;
        public static final int im_send_card_alert = 2131427460;
    }

    public static final class style {
        public static final int ActionBar = 2131492864;
        public static final int ActionBarTitle = 2131492865;
        public static final int AnimationActivity = 2131492866;
        public static final int AppTheme = 2131492867;
        public static final int AppThemeCommon = 2131492868;
        public static final int CommonMenuText = 2131492869;
        public static final int MenuText = 2131492871;
        public static final int OverflowButton = 2131492872;
    }

    public static final class styleable {
        public static final int[] roundedimageview = {R.attr.border_thickness, R.attr.border_inside_color, R.attr.border_outside_color};
        public static final int roundedimageview_border_inside_color = 1;
        public static final int roundedimageview_border_outside_color = 2;
        public static final int roundedimageview_border_thickness = 0;
    }
}
