package com.renroto.tools;

/**
 * The ad mediation networks the video interface can use; IronSource is the only one set here.
 */
public enum Mediation {
	Ironsource
}
