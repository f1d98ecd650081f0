/*
 * Guards Crowd requests for a login plugin before and around the rest of the filter chain. Each
 * request may first refresh idle-session handling, then checks stored marker settings and, on
 * first sight, starts a background migration of settings into one attribute, flagging a banner
 * while it runs. filterUrlAndSendRedirect then decides from the request URI whether to redirect to
 * the plugin login servlet, storing any SAML request and relay state in the HTTP session for later
 * requests. If no redirect was sent, the response is either passed through unchanged or captured
 * so that a migration banner or an access banner can be injected into HTML pages.
 */
package com.belvolix.crowd.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.authentication.TokenAuthenticationManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.token.Token;
import com.atlassian.crowd.model.user.User;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.accessor.BelvoLixIDSessionManager;
import com.belvolix.atlassian.common.ao.BelvoLixIDSessionStorage;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;
import com.belvolix.crowd.accessor.BelvoLixIDStaticAccessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAuthenticationFilter implements Filter
{

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDAuthenticationFilter.class);
    private final TemplateRenderer templateRenderer;
    private String bannerTemplate = "/templates/secsignid-banner.vm";
    private String accessBannerTemplate = "/templates/secsignid-access-banner.vm";
    private BelvoLixIDDataAccessor dataAccessor;
    /**
     * One session manager per filter instance, shared by every request this filter handles.
     */
    private final BelvoLixIDSessionManager sessionManager = new BelvoLixIDSessionManager(new BelvoLixIDSessionStorage());

    public BelvoLixIDAuthenticationFilter(TemplateRenderer templateRenderer, BelvoLixIDDataAccessor dataAccessor)
    {
        this.templateRenderer = templateRenderer;
        this.dataAccessor = dataAccessor;
    }
    private String notActiveTemplate = "/templates/secsignid-notactive.vm";

    @UnrestrictedAccess
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
    {

        HttpServletRequest httpServletReq = (HttpServletRequest) request;
        HttpServletResponse httpServletResp = (HttpServletResponse) response;

        // idle-session timeout; before getSession() below, so an expired session is replaced, not read
        if (BelvoLixIDCommonStaticAccessor.getSessionTimeoutEnabled())
        {
            sessionManager.updateSession(httpServletReq, httpServletResp);
        }

        String requestUri = httpServletReq.getRequestURI();
        // getSession() creates a session when none exists, so every request passing this point has
        // one afterwards.
        HttpSession session = httpServletReq.getSession();
        logger.debug("Session timeout is: " + session.getMaxInactiveInterval() + " seconds");
        logger.debug("Filtering request url '" + requestUri + "'");
        logger.debug("     path info [filter]: " + httpServletReq.getPathInfo());
        logger.debug("     parameter [filter]: " + BelvoLixIDMappingUtils.toString(httpServletReq.getParameterMap()));
        logger.debug("     header [filter]: " + BelvoLixIDMappingUtils.headerToString(httpServletReq));
        logger.debug("     session [filter] SAMLRequest: " + session.getAttribute("SAMLRequest"));
        logger.debug("     session [filter] RelayState: " + session.getAttribute("RelayState"));

        // migrate the settings to one attribute if not done yet
        boolean injectBanner = false;

        PluginSettingsFactory pluginSettingsFactory = BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory();
        PluginSettings globalPluginSettings = pluginSettingsFactory.createGlobalSettings();

        // If either completion marker is stored, the migration counts as finished and no banner is
        // shown.
        Object value = globalPluginSettings.get("toAllSettingsAsOne");
        Object value2 = globalPluginSettings.get("toAllSettingsAsOneNew");

        if (value == null && value2 == null)
        {
            // The "Started" markers tell a migration in progress apart from one never begun; both
            // pairs are checked with the same either-or rule.
            value = globalPluginSettings.get("toAllSettingsAsOneStarted");
            value2 = globalPluginSettings.get("toAllSettingsAsOneNewStarted");

            if (value == null && value2 == null)
            {
                logger.warn("Change To One Attribute needed");

                // The markers are written before the thread starts, so later requests take the
                // in-progress branch instead of starting another migration.
                globalPluginSettings.put("toAllSettingsAsOneStarted", String.valueOf(true));
                globalPluginSettings.put("toAllSettingsAsOneNewStarted", String.valueOf(true));
                // The migration runs outside the request thread so this request is not held up;
                // each checked failure is only logged, and the markers stay in place.
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            dataAccessor.changeToOneAttribute();

                        }
                        catch (OperationFailedException e)
                        {
                            logger.error("OperationFailedException on changeToOneAttribute");
                        }
                        catch (InvalidAuthenticationException e)
                        {
                            logger.error("OperationFailedException on changeToOneAttribute");
                        }
                        catch (ApplicationPermissionException e)
                        {
                            logger.error("OperationFailedException on changeToOneAttribute");
                        }
                        catch (DirectoryPermissionException e)
                        {
                            logger.error("OperationFailedException on changeToOneAttribute");
                        }
                    }
                }
                        .start();
                // Both the starting request and later in-progress requests show the banner until a
                // completion marker exists.
                injectBanner = true;
                logger.warn("Change To One Attribute started");
            }
            else
            {

                logger.warn("Change To One Attribute in progress");
                injectBanner = true;

            }

        }



        // proceed with the filtering
        boolean appliedFilterAndSentRedirect = filterUrlAndSendRedirect(requestUri, httpServletReq, httpServletResp);

        // A response committed for any other reason is also left alone, because a wrapper could no
        // longer change it.
        if (appliedFilterAndSentRedirect || httpServletResp.isCommitted())
        {
            // request was filtered and is now redirected or committed (not further passed to the next filter in chain)
            return;
        }
        logger.debug("Not filtered the request uri '" + requestUri + "' as login page.");

        if (injectBanner)
        {
            // capture the response body
            BelvoLixIDServletResponseWrapper responseWrapper =
                    new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);
            // Downstream output goes into the wrapper instead of the client, so it can still be
            // altered.
            filterChain.doFilter(request, responseWrapper);

            String contentType = responseWrapper.getContentType();
            // Only HTML is changed; the marker header on the real response stops a second banner
            // when this filter meets the same response again.
            if (contentType != null && contentType.contains("text/html") && !httpServletResp.containsHeader("bannerAdded"))
            {
                HashMap<String, Object> context = new HashMap<>();

                // call template engine
                BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
                this.templateRenderer.render(this.bannerTemplate, context, renderedTemplate);

                httpServletResp.addHeader("bannerAdded", String.valueOf(true));

                // inject the rendered banner into the html body
                responseWrapper.inject(renderedTemplate);
            }

            // write the content
            try
            {
                PrintWriter responseOutput = response.getWriter();
                // Content length is taken from the wrapper after injection, because the banner
                // makes the body longer.
                response.setContentLength(responseWrapper.length());
                responseOutput.write(responseWrapper.toString());
                responseOutput.close();

            }
            catch (Exception e)
            {
                //ignore here
            }

        }
        else if (BelvoLixIDStaticAccessor.hasDeactivatedAccessOption() && !requestUri.contains("plugins/servlet/secsignid") && !requestUri.contains("dev-toolbar") && !requestUri.contains(".js"))
        {


            // capture the response body
            BelvoLixIDServletResponseWrapper responseWrapper =
                    new BelvoLixIDServletResponseWrapper((HttpServletResponse) response);
            filterChain.doFilter(request, responseWrapper);

            String contentType = responseWrapper.getContentType();
            if (contentType != null && contentType.contains("text/html") && !httpServletResp.containsHeader("accessBannerAdded"))
            {
                HashMap<String, Object> context = new HashMap<>();
                // The access banner template is given the context path, unlike the migration
                // banner, which gets an empty context.
                context.put("contextPath", httpServletReq.getContextPath());

                // call template engine
                BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
                this.templateRenderer.render(this.accessBannerTemplate, context, renderedTemplate);

                httpServletResp.addHeader("accessBannerAdded", String.valueOf(true));

                // inject the rendered access banner into the html body
                responseWrapper.inject(renderedTemplate);
            }

            // write the content
            try
            {
                PrintWriter responseOutput = response.getWriter();
                response.setContentLength(responseWrapper.length());
                responseOutput.write(responseWrapper.toString());
                responseOutput.close();

            }
            catch (Exception e)
            {
                //ignore here
            }

        }
        else
        {

            // Pass-through path: the original request and response objects go on unwrapped and
            // untouched.
            filterChain.doFilter(httpServletReq, httpServletResp);
        }

        return;
    }

    /**
     * Returns true only when a redirect has been sent and the chain must be skipped. The URI is
     * tested by substring against three cases in order, so a URI matching more than one takes the
     * first; anything else returns false.
     */
    private boolean filterUrlAndSendRedirect(String requestUri, HttpServletRequest httpServletReq, HttpServletResponse httpServletResp)
            throws IOException
    {
        logger.debug("Filter " + requestUri + " to check SAML and SSO tokens.");

        if (requestUri.contains("sso.action"))
        {
            // sso login page should be displayed - check for SAML request parameter (needed for store it
            // in a session)
            logger.debug("requestURL " + requestUri + " contains SAML parameters.");

            // load the session
            HttpSession session = httpServletReq.getSession();
            Object appUserObject = session.getAttribute("SPRING_SECURITY_CONTEXT");

            // A Spring Security context in the session means the user is already logged in, so
            // nothing is stored and the chain continues.
            if (appUserObject != null)
            {
                // there is a SPRING_SECURITY_CONTEXT - traverse the filter chain
                return false;
            }

            // look for the SAMLRequest parameter to store it in a session
            if (httpServletReq.getParameter("SAMLRequest") != null)
            {
                logger.info("Found SAML request parameter and store it in a session.");
                String samlRequest = httpServletReq.getParameter("SAMLRequest");
                String relayState = httpServletReq.getParameter("RelayState");
                session.setAttribute("SAMLRequest", samlRequest);
                // The encoding flag records where the value came from: false here for the raw
                // request parameter, true below where it is parsed out of the "next" URL.
                session.setAttribute("SAMLRequestEncoding", Boolean.valueOf(false));
                session.setAttribute("RelayState", relayState);
                return false;
            }
            else
            {
                // sso login page has no SAML parameters - let the filter chain try to authenticate the user by
                // existing session that may already
                logger.debug("Filtered sso.action but did not find a SAMLRequest parameter");
            }
        }
        else if (requestUri.contains("plugins/servlet/login"))
        {
            logger.debug("crowdLogin called, check for SAML and SSO");
            // Stays empty unless a "next" parameter is given, and is appended unchanged to the
            // redirect query.
            String returnUrl = "";

            String crowdBaseUrl = this.dataAccessor.getBaseUrl();
            if (httpServletReq.getParameter("next") != null)
            {
                logger.debug("next found -> SAML");
                String next = httpServletReq.getParameter("next");
                returnUrl = next;
                // Both substrings must appear; a "next" without them keeps only its role as the
                // return URL.
                if ((next.contains("sso.action")) && next.contains("SAMLRequest"))
                {
                    HttpSession session = httpServletReq.getSession();
                    Object appUserObject = session.getAttribute("SPRING_SECURITY_CONTEXT");

                    if (appUserObject != null)
                    {
                        // there is a SPRING_SECURITY_CONTEXT - traverse the filter chain
                        logger.info("Found SAML request parameter in (cached) next parameter and store it in a session "
                                + "and user object in spring security context. Traverse the filter chain.");
                        return false;
                    }

                    // "next" is treated as a path relative to the base URL; for a next of
                    // "/console/sso.action?SAMLRequest=abc&RelayState=xyz" the parsed query yields
                    // SAMLRequest "abc" and RelayState "xyz". A URL that cannot be parsed throws
                    // an IOException out of doFilter.
                    URL urlToParseForSAMLRequestParam = new URL(crowdBaseUrl + next);
                    HashMap<String, Object> queryMap = BelvoLixIDMappingUtils.createQueryMap(urlToParseForSAMLRequestParam.getQuery(), false);
                    if (queryMap.get("SAMLRequest") != null)
                    {
                        logger.info("Found SAML request parameter in (cached) next parameter and store it in a session.");
                        session.setAttribute("SAMLRequest", queryMap.get("SAMLRequest"));
                        session.setAttribute("RelayState", queryMap.get("RelayState"));
                        session.setAttribute("SAMLRequestEncoding", Boolean.valueOf(true));
                        // This redirect carries no returnUrl, since the SAML data now waits in the
                        // session.
                        httpServletResp.sendRedirect(crowdBaseUrl + "/plugins/servlet/secsignid");
                        return true;
                    }
                    else
                    {
                        // Falls through to the SSO token check below.
                        logger.debug("Found next parameter with SAML SSO login url, but could not parse SAMLRequest value.");
                    }
                }
            }

            // Without a token name no cookie is checked and the request goes straight to the
            // redirect at the end.
            String tokenName = BelvoLixIDStaticAccessor.getTokenKey();
            if (tokenName != null)
            {
                logger.debug("Check for a SSO token with name:'" + tokenName + "'");
                Cookie[] cookies = httpServletReq.getCookies();
                logger.debug("All found cookies: " + cookies);
                // The servlet API returns null rather than an empty array when the request has no
                // cookies.
                if (cookies != null)
                {
                    for (Cookie cookie : cookies)
                    {
                        logger.debug("Check cookie '" + cookie.getName() + "' to match token name '" + tokenName + "'.");
                        // Every cookie with the token name is tried in turn; the first that
                        // resolves to a user ends the method with false.
                        if (tokenName.equals(cookie.getName()))
                        {
                            logger.debug("Found cookie for token '" + tokenName
                                    + "' and check if a user can be found for that token.");
                            try
                            {
                                // The application is looked up under the fixed name "crowd" and
                                // its token checked against that application.
                                Application crowdApp = BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd");

                                if (BelvoLixIDStaticAccessor.getTokenAuthenticationManager() != null)
                                {
                                    TokenAuthenticationManager tam = BelvoLixIDStaticAccessor.getTokenAuthenticationManager();

                                    User user = null;

                                    // the token lookup methods differ between Crowd versions, so try the known signatures
                                    try
                                    {
                                        // Signatures are tried in this order:
                                        // findUserByToken(String, String), then (String,
                                        // Application), then findUserTokenByKey with the same two
                                        // shapes followed by findUserByToken(Token, Application).
                                        // Only NoSuchMethodException moves to the next signature;
                                        // failures inside an invoked method leave through the
                                        // catches below.
                                        Method findUserByTokenMethod = tam.getClass().getMethod("findUserByToken", String.class, String.class);
                                        user = (User) findUserByTokenMethod.invoke(tam, cookie.getValue(), crowdApp.getName());
                                    }
                                    catch (NoSuchMethodException ex1)
                                    {
                                        try
                                        {
                                            Method findUserByTokenMethod = tam.getClass().getMethod("findUserByToken", String.class, Application.class);
                                            user = (User) findUserByTokenMethod.invoke(tam, cookie.getValue(), crowdApp);
                                        }
                                        catch (NoSuchMethodException ex2)
                                        {
                                            Token userToken = null;
                                            try
                                            {
                                                Method findUserTokenByKeyMethod = tam.getClass().getMethod("findUserTokenByKey", String.class, String.class);
                                                userToken = (Token) findUserTokenByKeyMethod.invoke(tam, cookie.getValue(), crowdApp.getName());
                                            }
                                            catch (NoSuchMethodException ex3)
                                            {
                                                try
                                                {
                                                    Method findUserTokenByKeyMethod = tam.getClass().getMethod("findUserTokenByKey", String.class, Application.class);
                                                    userToken = (Token) findUserTokenByKeyMethod.invoke(tam, cookie.getValue(), crowdApp);
                                                }
                                                catch (NoSuchMethodException e)
                                                {
                                                    //nothing to do here
                                                }
                                            }

                                            // If neither token lookup exists or the token is not
                                            // found, user stays null and this cookie yields no
                                            // login.
                                            if (userToken != null)
                                            {
                                                logger.debug("Token found -> check by find User By Token " + userToken.getRandomHash());
                                                try
                                                {
                                                    Method findUserByTokenMethod = tam.getClass().getMethod("findUserByToken", Token.class, Application.class);
                                                    user = (User) findUserByTokenMethod.invoke(tam, userToken, crowdApp);
                                                }
                                                catch (NoSuchMethodException e)
                                                {
                                                    //nothing to do here
                                                }


                                            }

                                        }
                                    }

                                    logger.info("Found user '"
                                            + user
                                            + "' for token '"
                                            + tokenName
                                            + "'.");
                                    if (user != null)
                                    {
                                        // A valid SSO token means the user is logged in, so the
                                        // login page request goes down the chain instead of being
                                        // redirected.
                                        return false;
                                    }

                                }
                                else
                                {
                                    logger.warn("Could not get a token authentication manager via static accessor.");
                                    // Skips this cookie; the check repeats for any later cookie
                                    // with the same name.
                                    continue;
                                }
                            }
                            catch (InvocationTargetException ex)
                            {
                                // InvocationTargetException wraps whatever the reflected method
                                // threw, so the cause carries the useful message.
                                Throwable cause = ex.getCause();
                                if (cause == null)
                                {
                                    cause = ex;
                                }
                                logger.info("Could not get user for token '" + tokenName + "': " + cause.getMessage());
                            }
                            catch (Exception e)
                            {
                                // Any other failure is logged with its stack trace and the loop
                                // moves on to the next cookie.
                                logger.error("Could not check token and user for token '" + tokenName + "': " + e.getMessage(),
                                        e);
                            }
                        }
                    }
                }
            }

            logger.info("Did not find a token or a user for token. Send redirect to /plugins/servlet/secsignid");
            // With no "next" parameter the target ends in "/plugins/servlet/secsignid?returnUrl="
            // with an empty value.
            httpServletResp.sendRedirect(crowdBaseUrl
                    + "/plugins/servlet/secsignid"
                    + "?"
                    + "returnUrl"
                    + "="
                    + returnUrl);

            return true;
        }
        else if (requestUri.contains("/plugins/servlet/secsignid"))
        {
            logger.debug("Check spring security context.");
            HttpSession session = httpServletReq.getSession();
            Object appUserObject = session.getAttribute("SPRING_SECURITY_CONTEXT");
            if (appUserObject != null)
            {
                logger.debug("SPRING_SECURITY_CONTEXT is not null -> user should be logged in. Check for SAML");
                // A pending SAML request in the session is left for the chain to answer the
                // service provider for the logged-in user.
                if (session.getAttribute("SAMLRequest") != null)
                {
                    // still should have a samlrequest, identity provider ask serviceprovider to
                    // provides the requested data and thus check is a user already logged in
                    logger.info("Found user object in spring security context and a SAML request in session. Traverse "
                            + "the filter chain.");
                    return false;
                }

                logger.info("Found user object in spring security context. Send redirect to /console/secure/console.action");
                String crowdBaseUrl = this.dataAccessor.getBaseUrl();
                // A logged-in user with no pending SAML request is sent to the base URL rather
                // than shown the plugin login page again.
                httpServletResp.sendRedirect(crowdBaseUrl);
                return true;
            }
        }

        // Reached for all other URIs, for sso.action without a SAMLRequest parameter, and for the
        // plugin servlet without a security context.
        return false;
    }

    /**
     * No setup or cleanup is needed; dependencies come through the constructor and static
     * accessors.
     */
    public void init(FilterConfig fc) throws ServletException
    {
    }

    public void destroy()
    {
    }

}
