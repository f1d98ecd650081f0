/*
 * Adds markup to the page served for the request. The rest of the chain first writes its response
 * into a buffering wrapper. The filter then renders a Velocity template with the request's context
 * path and injects the result into the buffered page, using "</head>" as the marker. The combined
 * page is written to the real response.
 */
package com.belvolix.crowd.servlet.filter;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDForgotFilter implements Filter
{
	private final Logger logger = LoggerFactory.getLogger(BelvoLixIDForgotFilter.class);

	private final TemplateRenderer templateRenderer;
	private final PluginSettingsFactory pluginSettingsFactory;
	private String forgotLoginTemplate = "/templates/secsignid-forgot.vm";

	public BelvoLixIDForgotFilter( TemplateRenderer templateRenderer, PluginSettingsFactory pluginSettingsFactory )
	{
		this.templateRenderer = templateRenderer;
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse)response);

		// The chain must run first, writing into the wrapper rather than the real response. Only
		// then is the whole page available for the injection below.
		chain.doFilter(request, responseWrapper);

		HttpServletRequest httpServletReq = (HttpServletRequest)request;
		
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("contextPath", httpServletReq.getContextPath());
		BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
		templateRenderer.render(forgotLoginTemplate, context, renderedTemplate);
		// The "</head>" marker tells the wrapper where the rendered template goes in the buffered
		// page.
		responseWrapper.inject(renderedTemplate, "</head>");
		
		PrintWriter responseOutput = response.getWriter();
		// Content length is taken from the wrapper after injection, because the added markup
		// changes the size the chain produced.
		response.setContentLength(responseWrapper.length());
		responseOutput.write(responseWrapper.toString());
		// Closing the writer ends the response, so nothing after this filter can append to it.
		responseOutput.close();
	}

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
    public void destroy() {}
}
