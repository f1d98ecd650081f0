/*
 * Extends the user view page. After the chain writes the page into a buffering wrapper, the filter
 * builds a context from the user name and the raw directory id in the request. It hands that
 * context to BelvoLixIDUserInfoProvider to add its own entries, renders a template and injects the
 * result into the buffered page before writing it out. Unlike the group filter, no exception is
 * caught here, so a failure while rendering propagates out of doFilter.
 */
package com.belvolix.crowd.servlet.filter;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.contextprovider.BelvoLixIDUserInfoProvider;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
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

public class BelvoLixIDViewUserProfileFilter implements Filter
{ 
	private final TemplateRenderer templateRenderer;
	private final DirectoryManager directoryManager;
	private String viewUserTemplate = "/templates/secsignid-viewuser.vm";
	private BelvoLixIDDataAccessor dataAccessor;

	public BelvoLixIDViewUserProfileFilter( TemplateRenderer templateRenderer, DirectoryManager directoryManager
, BelvoLixIDDataAccessor dataAccessor )
	{
			this.dataAccessor = dataAccessor;
		this.templateRenderer = templateRenderer;
		this.directoryManager = directoryManager;
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse)response);

		HttpServletRequest httpServletReq = (HttpServletRequest)request;
		
		// The chain runs first so the full page sits in the wrapper before the template output is
		// injected.
		chain.doFilter(request, responseWrapper);
		
		BelvoLixIDCommonStaticAccessor.getLocalEnable();
		BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable();

		String username = httpServletReq.getParameter("name");
		// "entityName" is read only when "name" is absent, so an empty "name" is kept as is. If
		// both are missing, the context holds null for "name".
		if (username == null)
		{
			username = httpServletReq.getParameter("entityName");
		}
		String diridString = httpServletReq.getParameter("directoryID");
		HashMap<String, Object> context = new HashMap<String, Object>();

		context.put("name", username);
		// The directory id stays a string and is not parsed here, so a missing or non-numeric
		// value reaches the provider and template unchanged.
		context.put("dirid", diridString);

		

		context.put("req", request);

		BelvoLixIDUserInfoProvider infoProvider = new BelvoLixIDUserInfoProvider();
		
		// The provider receives the context built so far. Because putAll overwrites, any key it
		// returns, such as "name", replaces the value set above.
		context.putAll(infoProvider.getContextMap(context));

		BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
		templateRenderer.render(viewUserTemplate, context, renderedTemplate);
		responseWrapper.inject(renderedTemplate);

		PrintWriter responseOutput = response.getWriter();
		// Content length is set after injection, because the added markup changes the size of the
		// buffered page.
		response.setContentLength(responseWrapper.length());
		responseOutput.write(responseWrapper.toString());
		responseOutput.close();
	}

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
    public void destroy() {}
}
