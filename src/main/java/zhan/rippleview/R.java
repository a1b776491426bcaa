package zhan.rippleview;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int duration = 2130968784;
		public static final int max_more_radius_times = 2130968964;
		public static final int radius = 2130968996;
		public static final int repeat_count = 2130969007;
		public static final int stroke_width = 2130969046;
		public static final int three_ripple_times = 2130969113;
		public static final int two_ripple_times = 2130969143;
	}

	public static final class color {
		private color() {
		}

		public static final int white10 = 2131099844;
		public static final int white50 = 2131099845;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131689532;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] RippleView = new int[] {2130968784, 2130968964, 2130968996, 2130969007, 2130969046, 2130969113, 2130969143};
		public static final int RippleView_duration = 0;
		public static final int RippleView_max_more_radius_times = 1;
		public static final int RippleView_radius = 2;
		public static final int RippleView_repeat_count = 3;
		public static final int RippleView_stroke_width = 4;
		public static final int RippleView_three_ripple_times = 5;
		public static final int RippleView_two_ripple_times = 6;
	}
}
