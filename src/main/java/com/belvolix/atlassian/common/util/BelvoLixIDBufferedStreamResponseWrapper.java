package com.belvolix.atlassian.common.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This class can be used to wrap a response, so that a streamable object can be
 * used to inject more html code into the default
 * 
 */
public class BelvoLixIDBufferedStreamResponseWrapper extends HttpServletResponseWrapper
{
	/**
	 * All output is buffered here and never reaches the wrapped response until the caller writes
	 * the result itself.
	 */
	BelvoLixIDStreamOutStream			stream	= new BelvoLixIDStreamOutStream ();
	PrintWriter							writer;

	public BelvoLixIDBufferedStreamResponseWrapper (HttpServletResponse httpServletResponse)
	{
		super (httpServletResponse);
	}

	public ServletOutputStream getOutputStream () throws IOException
	{
		return stream;
	}
	/**
	 * Inject your given CharArrayWriter in the HTML before </body>
	 * @param renderedTemplate your modified html content
	 * @return the hole html content with the injected code
	 */
	public String inject (BelvoLixIDCharArrayWriter renderedTemplate)
	{
		return inject (renderedTemplate, "</body>");
	}
	
	/**
	 * Inject your given CharArrayWriter in the HTML before your specified point
	 * @param renderedTemplate your modified html content
	 * @param before String before which you want to inject your content
	 * @return the hole html content with the injected code
	 */
	public String inject (BelvoLixIDCharArrayWriter renderedTemplate, String before)
	{
		StringBuilder html = new StringBuilder (new String (getWrapperBytes (), Charset.forName (getCharacterEncoding ())));
		// The last match is used, so markers that also appear earlier in the page do not matter.
		int index = html.lastIndexOf (before);
		// When the marker is missing, the content is put at the very start of the page.
		if (index < 0)
			index = 0;
		html.insert (index, renderedTemplate);

		return html.toString ();
	}

	@Override
	public PrintWriter getWriter () throws IOException
	{
		// One writer in the response encoding; its buffered text is flushed before the bytes are read.
		if (writer == null)
			writer = new PrintWriter (new OutputStreamWriter (stream, getCharacterEncoding ()));
		return writer;
	}

	/**
	 * Returns the internal buffer sream as a byte array
	 * @return a byte[] with the content of the writer
	 */
	public byte[] getWrapperBytes ()
	{
		if (writer != null)
			writer.flush ();
		return stream.getBytes ();
	}

	public int length ()
	{
		return getWrapperBytes ().length;
	}
}
