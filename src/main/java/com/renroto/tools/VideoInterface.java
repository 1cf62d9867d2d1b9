/*
 * Pins mediation to IronSource and passes activity lifecycle calls straight to
 * IronSourceInterface's static methods.
 */
package com.renroto.tools;

import com.renroto.goosebumps.MainActivity;

public class VideoInterface {
	final public static Mediation mediation = Mediation.Ironsource;

	public static void onCreate(MainActivity context) {
		IronSourceInterface.onCreate(context);
	}

	public static void onPause() {
		IronSourceInterface.onPause();
	}

	public static void onResume() {
		IronSourceInterface.onResume();
	}
}
