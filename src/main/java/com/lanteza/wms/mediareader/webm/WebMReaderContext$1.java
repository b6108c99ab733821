package com.lanteza.wms.mediareader.webm;

// Stand-in for the hidden-string helper: it decodes nothing and returns the text exactly as given.
public class WebMReaderContext$1
{
	public static String indexOf(int key, String text)
	{
		return text;
	}
}
