package com.velsarel.wallet;

public final class R {
    private R() {}

    public static final class color {
        public static int notification_accent = 2130968655;

        private color() {}
    }

    public static final class drawable {
        public static int shopfront = 2131099856;

        public static int toy_avatar1 = 2131099862;
        public static int toy_avatar2 = 2131099863;
        public static int toy_avatar3 = 2131099864;
        public static int toy_avatar4 = 2131099865;
        public static int toy_avatar5 = 2131099866;
        public static int toy_avatar6 = 2131099867;

        public static int discover_campaign = 2131099793;
        public static int promo_redpacket = 2131099845;

        public static int solo_spark = 2131099857;
        public static int solo_spark_happy = 2131099858;
        public static int solo_spark_thinking = 2131099859;

        public static int ic_notification = 2131099806;

        public static int cat_beauty = 2131099744;
        public static int cat_car = 2131099745;
        public static int cat_chef = 2131099746;
        public static int cat_cleaning = 2131099747;
        public static int cat_doctor = 2131099748;
        public static int cat_driver = 2131099749;
        public static int cat_electrician = 2131099750;
        public static int cat_farm = 2131099751;
        public static int cat_gardening = 2131099752;
        public static int cat_handyman = 2131099753;
        public static int cat_laundry = 2131099754;
        public static int cat_massage = 2131099755;
        public static int cat_mechanic = 2131099756;
        public static int cat_moving = 2131099757;
        public static int cat_pharmacy = 2131099758;
        public static int cat_plumbing = 2131099759;
        public static int cat_repair = 2131099760;
        public static int cat_service = 2131099761;
        public static int cat_stay = 2131099762;
        public static int cat_tool = 2131099763;
        public static int cat_tutoring = 2131099764;

        public static int char_baraka = 2131099766;
        public static int char_juma = 2131099767;
        public static int char_liwei = 2131099768;
        public static int char_mama = 2131099769;
        public static int char_omar = 2131099770;
        public static int char_priya = 2131099771;
        public static int char_sophie = 2131099772;
        public static int char_zawadi = 2131099773;

        public static int mchezo_dar = 2131099809;
        public static int mchezo_dubai = 2131099810;
        public static int mchezo_london = 2131099811;
        public static int mchezo_toronto = 2131099812;

        public static int net_airtel = 2131099816;
        public static int net_halopesa = 2131099817;
        public static int net_mixx = 2131099818;
        public static int net_mpesa = 2131099819;

        public static int promo_abroad = 2131099840;
        public static int promo_bills = 2131099841;
        public static int promo_discover = 2131099842;
        public static int promo_invite = 2131099843;
        public static int promo_mchezo = 2131099844;
        public static int promo_ride = 2131099846;
        public static int promo_shop = 2131099847;
        public static int promo_tickets = 2131099848;
        public static int promo_vault = 2131099849;

        public static int ride_campaign = 2131099850;
        public static int ride_hero_day = 2131099851;
        public static int ride_hero_night = 2131099852;

        private drawable() {}
    }

    public static final class font {
        public static int inter_bold = 2131165184;
        public static int inter_medium = 2131165185;
        public static int inter_regular = 2131165186;
        public static int inter_semibold = 2131165187;
        public static int roboto_condensed = 2131165188;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int gcm_defaultSenderId = 2131624030;
        public static int google_api_key = 2131624031;
        public static int google_app_id = 2131624032;
        public static int google_crash_reporting_api_key = 2131624033;
        public static int google_storage_bucket = 2131624034;
        public static int project_id = 2131624105;
        public static int wx_loc_allow = 2131624176;
        public static int wx_loc_body = 2131624177;
        public static int wx_loc_not_now = 2131624178;
        public static int wx_loc_title = 2131624179;

        private string() {}
    }

    public static final class style {
        public static int Theme_VelsaRel = 2131689742;

        private style() {}
    }

    public static final class xml {
        public static int files = 2131820544;

        private xml() {}
    }
}
