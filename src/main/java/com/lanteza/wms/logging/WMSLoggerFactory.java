/*
 * Builds a WMSLogger around the java.util.logging logger named after the owner class's full name.
 */
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> owner)
	{
		return new WMSLogger(Logger.getLogger(owner.getName()));
	}
}
