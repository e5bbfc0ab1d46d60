/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant.
 */
package ru.alleno.mdm;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="ru.alleno.mdm.permission.C2D_MESSAGE";
	}
}
