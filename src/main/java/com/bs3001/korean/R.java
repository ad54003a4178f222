package com.bs3001.korean;

public final class R {

	private R() {}

	public static final class color {

		private color() {}

		public static int launcher_background = 2131099713;

	}

	public static final class drawable {

		private drawable() {}

		public static int bg_jade_card = 2131230809;

		public static int bg_navy_texture = 2131230810;

		public static int bg_parchment_card = 2131230811;

		public static int bs_celadon_feature_rc87 = 2131230812;

		public static int bs_celadon_line_bg_rc87 = 2131230813;

		public static int bs_identity_rc85 = 2131230814;

		public static int bs_identity_rc87 = 2131230815;

		public static int bs_identity_rc88 = 2131230816;

		public static int bs_identity_rc88_light = 2131230817;

		public static int bs_ink_hanji_rc85 = 2131230818;

		public static int bs_ivory_hanji_rc85 = 2131230819;

		public static int bs_jade_hanji_rc85 = 2131230820;

		public static int bs_launcher_rc88 = 2131230821;

		public static int bs_white_hanji_card_rc87 = 2131230822;

		public static int ic_launcher_art = 2131230860;

		public static int ic_launcher_foreground = 2131230861;

		public static int ornament_sheet = 2131230875;

	}

	public static final class mipmap {

		private mipmap() {}

		public static int ic_launcher = 2131558400;

	}

	public static final class string {

		private string() {}

		public static int app_name = 2131623966;

		public static int bskorean_google_web_client_id = 2131623967;

	}

	public static final class style {

		private style() {}

		public static int AppTheme = 2131689477;

	}

}
