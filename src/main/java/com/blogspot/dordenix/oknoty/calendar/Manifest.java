/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.blogspot.dordenix.oknoty.calendar;

public final class Manifest
{

	public static final class permission
	{
		/**
		 * The value's prefix omits the calendar segment of this package.
		 */
		public static final String LISTEN_DATA_EVENTS =
		    "com.blogspot.dordenix.oknoty.LISTEN_DATA_EVENTS";
	}
}
