package com.belvolix.atlassian.common.servlet.filter;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixIDWhiteListItem;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDIPHelper;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The class BelvoLixIDBasicAuthFilter disables basic auth and access tokens by intercepting the authorization header.</p>
 *
 */
public class BelvoLixIDBasicAuthFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDBasicAuthFilter.class);

    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * Constructor for initialize the Filter.
     * 
     * @param dataAccessor the own-made (abstract) data accessor.
     */
    public BelvoLixIDBasicAuthFilter(BelvoLixIDDataAccessor dataAccessor) {
        this.dataAccessor = dataAccessor;
    }

    /**
     * <p>Initialize the Filter.</p>
     * Not implemented.
     *
     * @param fc
     * @throws ServletException
     */
    @Override
    public void init(FilterConfig fc) throws ServletException {
    }

    /**
     * <p>
     * Handles basic auth (password based authentications) and access tokens.
     * This checks if the request is allowed or not. Allowed requests get a
     * marker set in the session.</p>
     * <p>
     * If basic auth or access tokens are disabled and the request is not on
     * the whitelist then a 401 status code is returned.</p>
     *
     * @param request - the request connection ot the client.
     * @param response - the response connection to send a http response if the
     * basic-auth feature disabled.
     * @param fc
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        HttpServletRequest httpServletReq = (HttpServletRequest) request;
        HttpServletResponse httpServletResp = (HttpServletResponse) response;
        String requestUri = httpServletReq.getRequestURI();

        // debugging info
        HttpSession session = httpServletReq.getSession();
        logger.trace("Session timeout is: " + session.getMaxInactiveInterval() + " seconds");
        logger.debug("Filtering request url '" + requestUri + "'");
        logger.trace("     path info [filter]: " + httpServletReq.getPathInfo());
        logger.trace("     parameter [filter]: " + BelvoLixIDMappingUtils.toString(httpServletReq.getParameterMap()));
        logger.trace("     header [filter]: " + BelvoLixIDMappingUtils.headerToString(httpServletReq));
        logger.trace("     session [filter] SAMLRequest: " + session.getAttribute("SAMLRequest"));
        logger.trace("     session [filter] RelayState: " + session.getAttribute("RelayState"));

        // This returns true only after a 401 has been sent; in that case the chain is not called.
        boolean appliedFilterAndSentRedirect = filterUrlAndSendRedirect(requestUri, httpServletReq, httpServletResp);

        // The chain runs only if no 401 was sent and the response is not committed. A response
        // already committed elsewhere also ends the request here, without calling the chain.
        if (!appliedFilterAndSentRedirect  && !httpServletResp.isCommitted()) {
            logger.trace("Not filtered the request uri '" + requestUri + "' as login page.");
            fc.doFilter(httpServletReq, httpServletResp);
            return;
        }

    }

    //--------------------------------------------------------------------------
    /**
     * Check if the request uses basic auth or an access token while these are
     * disabled, and reject it with a 401 unless it is on the whitelist.
     *
     * @param requestUri
     * @param httpServletReq
     * @param httpServletResp
     * @return true if the request was rejected with a 401, otherwise
     * false.
     */
    private boolean filterUrlAndSendRedirect(String requestUri, HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        logger.trace("Filter " + requestUri + " to check http basic auth");

        boolean requestIsBitbucketRegexUri = false;
        
        // With context path "/bitbucket" the prefix is "/bitbucket/scm/". On the root context ""
        // it is "/scm/".
        String gitPrefix = httpServletReq.getContextPath() + "/scm/";
        
        // On Bitbucket, git requests under /scm/ skip both disable checks below. They still reach
        // the header check at the end and get the session marker.
        if (dataAccessor.getApplication().equals("Bitbucket") && requestUri.startsWith(gitPrefix)) {
            requestIsBitbucketRegexUri = true;
        }

        // check if basic auth is disabled and request is not a git request
        if (BelvoLixIDCommonStaticAccessor.isBasicAuthDisabled() && !requestIsBitbucketRegexUri) {
            logger.trace("Http basic auth is disabled. Check if http basic auth header is set to reject request with a 401.");

            // get http header with field 'authorization'
            String authHeader = httpServletReq.getHeader("authorization");
            
            // check if authHeader set and http basic auth is used
            if (authHeader != null && authHeader.contains("Basic")) {
                logger.trace("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with basic auth registered. Basic Auth disabled, check whitelist.");

                // block Basic-Auth request unless it is on the whitelist
                if (!checkRequestAllowed(httpServletReq, httpServletResp)) {
                    // sendError commits the response. Returning true then makes doFilter skip the
                    // chain.
                    httpServletResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    httpServletResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return true;
                }

                // Set basic auth whitelist marker
                HttpSession session = httpServletReq.getSession();
                session.setAttribute("belvolix.basicAuth", Boolean.TRUE);
                // A whitelisted basic auth request returns here, so the access token check below
                // never runs for it.
                return false;
            }
        }
        
        // if access token set to disabled and url is not a git request
        if (BelvoLixIDCommonStaticAccessor.isAccessTokenDisabled() && !requestIsBitbucketRegexUri) {
            logger.trace("Http basic auth is disabled. Check if http basic auth header is set to reject request with a 401.");

            // get http header with field 'authorization'
            String authHeader = httpServletReq.getHeader("authorization");
            
            // check if authHeader set and an access token is used
            if (authHeader != null && authHeader.contains("Bearer")) {
                logger.trace("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with Access Token registered. Access Token disabled, check whitelist.");

                // block Access Token request unless it is on the whitelist
                if (!checkRequestAllowed(httpServletReq, httpServletResp)) {
                    httpServletResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    httpServletResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return true;
                }

                // Set basic auth whitelist marker
                HttpSession session = httpServletReq.getSession();
                // Both basic auth and access token requests set the same session attribute.
                session.setAttribute("belvolix.basicAuth", Boolean.TRUE);
                return false;
            }
        }

        // get http authorization headers from request
        String authHeader = httpServletReq.getHeader("authorization");
        // This is reached when the matching feature is enabled, the request is a git request, or
        // the header matched neither check. Any authorization header, even one without "Basic" or
        // "Bearer", sets the marker.
        if (authHeader != null) {

            // check if http basic auth is used
            if (authHeader.contains("Basic")) {
                logger.warn("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with basic auth registered. Basic Auth not disabled, let request pass.");
            }

            // check if an access token is used
            if (authHeader.contains("Bearer")) {
                logger.warn("Call to " + requestUri + " from " + httpServletReq.getRemoteHost() + " with Access Token registered. Access Token not disabled, let request pass.");
            }

            // Set basic auth marker
            HttpSession session = httpServletReq.getSession();
            session.setAttribute("belvolix.basicAuth", Boolean.TRUE);
        }

        return false;
    }

    /**
     * <p>Check if the request is allowed at the whitelist item of the
     * configuration or not.</p>
     *
     * @param httpServletReq incoming request
     * @param httpServletResp outgoing response
     * @return true if the requestUrl is on the whitelist.
     */
    private boolean checkRequestAllowed(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) {

        // getRequestURI includes the context path but not the query string. Whitelist URLs are
        // compared against this exact form.
        String requestUrl = httpServletReq.getRequestURI();

        // get white list from configuration
        List<BelvoLixIDWhiteListItem> whiteList = BelvoLixIDCommonStaticAccessor.getWhiteList();

        // get ip from connection
        String ip = httpServletReq.getRemoteAddr();

        logger.trace("checkBasicAuthForRequestAllowed for requestUrl: " + requestUrl + " and IP " + ip);

        // convert string ip to inetaddress
        InetAddress hostAddress = null;
        try {
            // If the remote address cannot be parsed or resolved, the request counts as not
            // whitelisted.
            hostAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException ex) {
            logger.error(ex.getMessage());
            return false;
        }

        // get X-Forwarded headers to check client behind proxy and reverse proxies; the client can set
        // the header itself, so it counts only where the admin has declared such a proxy
        String[] xForwardedFor = null;
        if (BelvoLixIDCommonStaticAccessor.getUseForwardedHeader() && httpServletReq.getHeader("X-Forwarded-For") != null) {
            logger.trace("Request has set header field X-Forwarded-For to '" + httpServletReq.getHeader("X-Forwarded-For") + "'");

            // convert comma separated list in a string array
            LinkedList<String> clientIpAddrList = new LinkedList<String>();
            String[] clientIpAddresses = httpServletReq.getHeader("X-Forwarded-For").split(",");

            for (String clientIpAddress : clientIpAddresses) {
                String clientIpAddrTrimmed = clientIpAddress.trim();
                if (!clientIpAddrTrimmed.isEmpty()) {
                    clientIpAddrList.add(clientIpAddrTrimmed);
                }
            }
            xForwardedFor = clientIpAddrList.toArray(new String[clientIpAddrList.size()]);
        }

        logger.trace("Request comes from remote address '" + ip + "' (forwarded: " + BelvoLixIDMappingUtils.arrayToString(xForwardedFor) + ") and will be checked on whitelist '" + whiteList.toString() + "'");

        for (BelvoLixIDWhiteListItem whiteListItem : whiteList) {

            // An entry without an IP can never match, so it is skipped.
            if (!whiteListItem.getIpAddress().equals("")) { // do not check empty whitelist item

                // convert whitelist string ip to inetaddress
                String subnetIP = whiteListItem.getIpAddress();
                InetAddress addressOnWhitelist;
                try {
                    // A whitelist entry may be a host name, which means it is resolved on every
                    // check. An entry that cannot be resolved is logged and skipped, and the other
                    // entries are still checked.
                    addressOnWhitelist = InetAddress.getByName(subnetIP);
                } catch (UnknownHostException ex) {
                    logger.error(ex.getMessage());
                    continue;
                }

                // add contextpath to url, if contextpath is not part of whitelist URL, like /confluence
                String urlFromWhitelist = whiteListItem.getUrl();
                // For example, context "/confluence" and URL "/rest/api" give
                // "/confluence/rest/api". On the root context "" every URL already starts with "",
                // so nothing is added.
                if (!urlFromWhitelist.startsWith(httpServletReq.getContextPath())) {
                    urlFromWhitelist = httpServletReq.getContextPath() + urlFromWhitelist;
                }

                // check if addressOnWhitelist matches hostAddress
                if (BelvoLixIDIPHelper.isEqual(hostAddress, addressOnWhitelist)) {

                    // check whitelist url and requestUrl
                    if (requestUrl.equals(urlFromWhitelist)) {
                        return true;
                    }

                }

                // add clients forwarded address to whitelist check
                if (xForwardedFor != null) {
                    // Any single forwarded address can match. A forwarded entry that fails to
                    // parse is logged, and the loop moves on to the next one.
                    for (String forwardedFor : xForwardedFor) {
                        try {
                            InetAddress forwardedIpAddress = InetAddress.getByName(forwardedFor);

                            // check if addressOnWhitelist matches forwardedIpAddress
                            if (BelvoLixIDIPHelper.isEqual(forwardedIpAddress, addressOnWhitelist)) {
                                if (requestUrl.equals(urlFromWhitelist)) {
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    }
                }

            }
        }

        // This is reached when no entry matched both IP and URL. That includes an empty whitelist.
        logger.warn("Blocked Basic-Auth request on " + requestUrl + " from ip: " + ip);

        return false;
    }

    @Override
    public void destroy() {
    }
}
