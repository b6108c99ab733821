package com.lanteza.wms.mediareader.webm;

// Stand-in for the hidden-string helper: it decodes nothing and returns the text exactly as given.
public class WebMReaderParser$1
{
	public static String equals(String text, int key)
	{
		return text;
	}
}
