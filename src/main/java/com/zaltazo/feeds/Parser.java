/*
 * Reads a Reader and reports results through a Callback; setArguments supplies any inputs before
 * parse.
 */
package com.zaltazo.feeds;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParserException;

public interface Parser<T> {
	public Object parse(Reader reader, Callback<T> resultCallback) throws IOException, XmlPullParserException;
	
	public void setArguments(Object... args);
}
