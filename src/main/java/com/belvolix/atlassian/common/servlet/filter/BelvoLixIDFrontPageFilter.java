package com.belvolix.atlassian.common.servlet.filter;

import com.atlassian.crowd.embedded.api.User;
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
import javax.servlet.http.HttpServletResponse;

/**
 * Injects the rendered front page template into the responses for admin users.
 */
public class BelvoLixIDFrontPageFilter implements Filter {

    private final String FRONT_PAGE_TEMPLATE = "/templates/secsignid-frontpage.vm";

    private final TemplateRenderer templateRenderer;
    
    private final BelvoLixIDDataAccessor dataAccessor;

    /**
     *
     * @param templateRenderer - renders the velocity template injected into the page
     * @param dataAccessor - accessor for the current user and admin check
     */
    public BelvoLixIDFrontPageFilter(TemplateRenderer templateRenderer, BelvoLixIDDataAccessor dataAccessor) {
        
        this.dataAccessor = dataAccessor;
        
        this.templateRenderer = templateRenderer;
    }

    /**
     *
     * @param request - request connection from user
     * @param response - response connection from application to user
     * @param chain - communication chain between servlet filters
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // This is null when nobody is logged in, which is treated the same as a non-admin user.
        User user = dataAccessor.getUserCurrentlyLoggedIn();
        // check if a user is logged in and is an admin
        boolean isAdmin = (user != null && this.dataAccessor.isUserAdmin(user));
        
        // prepare template context
        HashMap<String, Object> context = new HashMap<String, Object>();

        // let other filters handle the responses from frontend if the user is no admin
        if (!isAdmin) {
            // Non-admin responses pass through without buffering or injection.
            chain.doFilter(request, response);
            return;
        }

        // create wrapper for response object
        BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);
        
        // let other filters write their output
        chain.doFilter(request, responseWrapper);

        // after the first start, flag a missing plugin pin account when the cloud server is used
        if (!BelvoLixIDCommonStaticAccessor.getFirstStart() 
                && BelvoLixIDCommonStaticAccessor.isUsingCloudServer()
                && !BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()) {
            // The flag is set only after the first start, with the cloud server in use and no
            // plugin pin account. Otherwise the template renders with an empty context.
            context.put("pluginPinAccount", Boolean.TRUE);
        }

        // prepare to inject content of the template into the output of all previous filters
        BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();

        // render the velocity template into the BelvoLixIDCharArrayWriter object
        this.templateRenderer.render(this.FRONT_PAGE_TEMPLATE, context, renderedTemplate);

        // use methods from BelvoLixIDServletResponseWrapper to inject the template into the other filters output
        responseWrapper.inject(renderedTemplate);

        // send resulting string to user
        try {
            PrintWriter responseOutput = response.getWriter();
            // The length is set before writing, because headers cannot change once the body starts
            // to commit the response.
            response.setContentLength(responseWrapper.length());
            responseOutput.write(responseWrapper.toString());
            responseOutput.close();
        } catch (IllegalStateException ise) {
            // the writer is not available because the output stream of the response was already used
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
