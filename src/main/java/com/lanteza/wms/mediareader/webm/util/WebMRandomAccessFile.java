/*
 * Opens a file read-only as a RandomAccessFile, whose own length, getFilePointer, seek and
 * readFully methods satisfy IWebMRandomAccessReader.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class WebMRandomAccessFile extends RandomAccessFile implements IWebMRandomAccessReader
{
	public WebMRandomAccessFile(String name) throws FileNotFoundException
	{
		super(name, "r");
	}
}
