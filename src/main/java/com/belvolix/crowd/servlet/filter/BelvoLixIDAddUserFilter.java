/*
 * Runs the rest of the filter chain into a buffering response wrapper, renders an add-user
 * template from request parameters and shared static settings, and injects the result into the
 * captured page at its "</form>" marker. The changed page is then written to the real response
 * with a recomputed content length. Each request builds its own wrapper, context and output, so no
 * request state is kept in fields.
 */
package com.belvolix.crowd.servlet.filter;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAddUserFilter implements Filter
{

    private final int USE_SETTING_FOR_ID = 0;
    private final int USE_CUSTOM_ID = 1;
    private final int USE_EXISTING_ID = 2;
    private final Logger logger = LoggerFactory.getLogger(BelvoLixIDAddUserFilter.class);
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    private BelvoLixIDDataAccessor dataAccessor;
    /**
     * Template path rendered on every request; its markup is placed inside the captured page
     * rather than served as a page of its own.
     */
    private String createUserTemplate = "/templates/secsignid-adduser.vm";

    public BelvoLixIDAddUserFilter(TemplateRenderer templateRenderer, PluginSettingsFactory pluginSettingsFactory, BelvoLixIDDataAccessor dataAccessor)
    {
        this.dataAccessor = dataAccessor;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);
        // The downstream page must be complete in the wrapper before anything can be injected into
        // it, so the chain runs first.
        chain.doFilter(request, responseWrapper);
        HttpServletRequest httpServletReq = (HttpServletRequest) request;
        String belvoLixId = httpServletReq.getParameter("secsignid");
        // Only the parameter's presence counts, so "pwdAllowed=" with an empty value still yields
        // true.
        boolean pwdAllowed = httpServletReq.getParameter("pwdAllowed") != null;
        HashMap<String, Object> context = new HashMap<String, Object>();
        this.pluginSettingsFactory.createGlobalSettings();
        boolean localEnable = BelvoLixIDCommonStaticAccessor.getLocalEnable();
        boolean writeLDAPEnable = BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable();

        // When the parameter is absent the key is left out of the context rather than mapped to
        // null.
        if (httpServletReq.getParameter("idMethod") != null)
        {
            context.put("idMethod", httpServletReq.getParameter("idMethod"));
        }
        context.put("belvolix_id", belvoLixId);
        context.put("pwdallowed", pwdAllowed);
        context.put("showpwdloginoption", "none");
        context.put("contextPath", httpServletReq.getContextPath());
        context.put("companyName", BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
        // Inverted setting: with username auto-fill switched on, the template gets useMail false.
        context.put("useMail", !BelvoLixIDCommonStaticAccessor.getAutoFillUsername());
        // These two flags reach the template as the strings "true" or "false", while pwdallowed
        // and useMail are passed as Boolean objects.
        context.put("writeLDAPEnable", String.valueOf(writeLDAPEnable));
        context.put("localEnable", String.valueOf(localEnable));

        BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
        this.templateRenderer.render(this.createUserTemplate, context, renderedTemplate);
        responseWrapper.inject(renderedTemplate, "</form>");
        PrintWriter responseOutput = response.getWriter();
        // The length comes from the wrapper after injection, because the added markup makes the
        // page longer than what the chain produced.
        response.setContentLength(responseWrapper.length());
        responseOutput.write(responseWrapper.toString());
        responseOutput.close();
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {

    }

    public void destroy()
    {

    }
}
