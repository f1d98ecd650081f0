/*
 * Collects everything a servlet writes in an in-memory buffer. getBytes returns a copy of all
 * bytes written so far.
 */
package com.belvolix.atlassian.common.util;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Keeps everything written to it in memory.
 */
public class BelvoLixIDStreamOutStream extends ServletOutputStream
{
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream ();

	@Override
	public void write (int b)
	{
		buffer.write (b);
	}

	public byte[] getBytes ()
	{
		return buffer.toByteArray ();
	}

	@Override
	public boolean isReady ()
	{
		// Writes into the buffer never block, so the stream is always ready and any write listener
		// is ignored.
		return true;
	}

	@Override
	public void setWriteListener (WriteListener writeListener)
	{
	}
}
