package com.calravik.dldl.gp.resources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int jallenia_game_exit_cancle = 2131558781;
        public static final int jallenia_game_exit_comfirm = 2131558782;
        public static final int jallenia_game_exit_msg = 2131558783;
        public static final int jallenia_game_exit_title = 2131558784;

        private string() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131755009;

        private xml() {
        }
    }
}
