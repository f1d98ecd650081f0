package com.belvolix.atlassian.common.util;

import java.io.CharArrayWriter;

/**
 * Extends the normal CharArrayWriter from java.io.CharArrayWriter
 * It offers you a StringBuilder method
 * 
 */
public class BelvoLixIDCharArrayWriter extends CharArrayWriter
{
	public StringBuilder getStringBuilder ()
	{
		StringBuilder sb = new StringBuilder ();
		// Only the count chars written so far are copied; the rest of buf is unused capacity.
		sb.append (buf, 0, count);
		return sb;
	}
}
