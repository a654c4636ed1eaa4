package com.prirevik.zonacero;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int zona_amber = 2130771968;
        public static int zona_black = 2130771969;
    }

    public static final class drawable {
        private drawable() {}

        public static int boss_custodio_zona = 2130837504;
        public static int bot_cinder = 2130837505;
        public static int bot_ion = 2130837506;
        public static int bot_mire = 2130837507;
        public static int crate_supply = 2130837508;
        public static int elite_cazador_blindado = 2130837509;
        public static int glow_cyan = 2130837510;
        public static int glow_orange = 2130837511;
        public static int glow_red = 2130837512;
        public static int hero_brak = 2130837513;
        public static int hero_kaira = 2130837514;
        public static int hero_luma = 2130837515;
        public static int hero_nox = 2130837516;
        public static int hero_venn = 2130837517;
        public static int ic_launcher = 2130837518;
        public static int icon_data_core = 2130837519;
        public static int icon_extraction = 2130837520;
        public static int logo_zona_cero = 2130837521;
        public static int pickup_coin = 2130837522;
        public static int pickup_core = 2130837523;
        public static int pickup_energy = 2130837524;
        public static int pickup_med = 2130837525;
        public static int pickup_rapid = 2130837526;
        public static int pickup_shield = 2130837527;
        public static int portal_eclipse = 2130837528;
        public static int tile_ground = 2130837529;
        public static int trail_cyan = 2130837530;
        public static int trail_orange = 2130837531;
        public static int trail_violet = 2130837532;
    }

    public static final class raw {
        private raw() {}

        public static int sfx_ability = 2130903040;
        public static int sfx_defeat = 2130903041;
        public static int sfx_hit = 2130903042;
        public static int sfx_pickup = 2130903043;
        public static int sfx_shot = 2130903044;
        public static int sfx_victory = 2130903045;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130968576;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131034112;
    }
}
