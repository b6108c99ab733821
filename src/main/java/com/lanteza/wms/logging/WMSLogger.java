/*
 * Thin wrapper over a java.util.logging Logger whose error method logs a message and its throwable
 * at SEVERE level.
 */
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private final Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void error(String message, Throwable throwable)
	{
		logger.log(Level.SEVERE, message, throwable);
	}
}
