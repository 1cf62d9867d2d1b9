/*
 * Mirrors selected generated R resource ids as constants in nested classes named after resource
 * types, so code can reach strings, a bool, a raw file, a drawable and a layout through ResValues
 * instead of R.
 */
package com.renroto.goosebumps.res;

import com.renroto.goosebumps.R;

public class ResValues {
	
	public class string {
    			
		/**
		 * Each constant holds the value of the R field with the same name and type.
		 */
		public static final int app_name = R.string.app_name;
		public static final int agegate_title = R.string.agegate_title;
		public static final int agegate_accept = R.string.agegate_accept;
		public static final int agegate_terms_of_use = R.string.agegate_terms_of_use;
		public static final int agegate_privacy_policy = R.string.agegate_privacy_policy;
		public static final int privacy_policy_url = R.string.privacy_policy_url;
		public static final int terms_of_use_url = R.string.terms_of_use_url;
		
		public static final int unknown_error = R.string.unknown_error;
		public static final int sign_in_failed = R.string.sign_in_failed;
		public static final int license_failed = R.string.license_failed;
		public static final int app_misconfigured = R.string.app_misconfigured;
	}
	
	public class bool {
		
		/**
		 * This is a resource id, not the boolean itself; its value must be read through the
		 * resources at run time.
		 */
		public static final int isTablet = R.bool.isTablet;
	}
	
	public class raw {
		
		public static final int intro = R.raw.intro;
	}
	
	public class drawable {
		
		public static final int btn_skip = R.drawable.btn_skip;
    }

	public class layout {
		
		public static final int activity_splash_screen = R.layout.activity_splash_screen;
    }
	
	public class id {
		
    }
}
