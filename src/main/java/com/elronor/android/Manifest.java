/*
 * Permission string OIDActivity requires of senders of its broadcasts.
 */
package com.elronor.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.elronor.android.permission.C2D_MESSAGE";
	}
}
