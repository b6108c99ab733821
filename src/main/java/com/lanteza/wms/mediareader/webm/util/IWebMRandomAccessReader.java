/*
 * Minimal random-access source for the reading code: total length, current position, absolute seek
 * and a read that fills a whole buffer.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.io.IOException;

public interface IWebMRandomAccessReader
{
	long length() throws IOException;

	long getFilePointer() throws IOException;

	void seek(long pos) throws IOException;

	void readFully(byte[] b) throws IOException;
}
