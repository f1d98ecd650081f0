package com.belvolix.atlassian.common.util;

import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Servlet Response Wrapper for wrapping the http servlet response output, modifying it and returns modified output.
 */
public class BelvoLixIDServletResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * All writes go to this in-memory buffer rather than the wrapped response, so the caller must
	 * send the content itself.
	 */
	private BelvoLixIDCharArrayWriter output;
	private StringBuilder html;
	
	public BelvoLixIDServletResponseWrapper(HttpServletResponse response) {
		super(response);
		// output will be modified 
		this.output = new BelvoLixIDCharArrayWriter();
	}
	
	@Override
	public PrintWriter getWriter() {
		// Each call returns a new PrintWriter over the same buffer.
		return new PrintWriter(output);
	}
	
	/** injects the code before </body> tag of output */
	public void inject(BelvoLixIDCharArrayWriter renderedTemplate) {
		inject(renderedTemplate, "</body>");
	}
	
	/** injects the code before the specified {@code delimiter} within the output. 
	 * The code will be injected before the last found occurrence of the {@code delimiter},
	 * or at the beginning if it is not found */
	public void inject(BelvoLixIDCharArrayWriter renderedTemplate, String delimiter) {
		// The builder is fetched lazily. All later edits go through html, and output is not read
		// again after that.
		if (html == null) {
			html = output.getStringBuilder();
		}
		
		// The last occurrence is used, so that an earlier "</body>", for example one inside a
		// script string, is not matched. If the delimiter is missing, the content is inserted at
		// position 0.
		int index = html.lastIndexOf(delimiter);
		if (index < 0)
			index = 0;
		
		html.insert(index, renderedTemplate);
	}
	
	/** Amount of bytes of the output in the response's character encoding */
	public int length() {
		if (html == null) {
			html = output.getStringBuilder();
		}
		
		return html.toString().getBytes(Charset.forName(getCharacterEncoding())).length;
	}
	
	/** returns the output as a string */
	@Override
	public String toString() {
		if (html == null) {
			html = output.getStringBuilder();
		}
		
		return html.toString();
	}
	
	/** replaces all occurances of a html code fragment which matches the given regular expression String by the new content */
	public void replaceContentByRegEx(String toReplace, String newContent) {
		if (html == null) {
			html = output.getStringBuilder();
		}
		
		String fullHTML = html.toString();
        // toReplace is a regular expression, and in newContent "$" and "\" have replacement
        // meaning. A new builder replaces html, so later calls see the replaced text.
        fullHTML = fullHTML.replaceAll(toReplace, newContent);
        html = new StringBuilder(fullHTML);
	}
}
