/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.ixtefen.game.fant;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ixtefen.game.fant.permission.C2D_MESSAGE";
		public static final String PUSH_NOTIFICATION_TOKEN_UPDATE = "com.ixtefen.game.fant.permission.PUSH_NOTIFICATION_TOKEN_UPDATE";
	}
}
