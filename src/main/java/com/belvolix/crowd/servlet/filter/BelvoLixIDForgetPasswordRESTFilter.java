/*
 * Answers a forgot-password REST call inside the filter itself and never passes the request down
 * the chain. The caller names the user in the "username" parameter and identifies itself as a
 * Crowd application through HTTP Basic authentication. The Basic user part is the application name
 * and the password part is that application's credential. Once the application authenticates and
 * the user is found through it, a plain-text mail with subject "Reset password" goes to the user's
 * address. Every failure ends in a 400 error with a short reason, and success returns without
 * writing a body.
 */
package com.belvolix.crowd.servlet.filter;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.mail.MailSendException;
import com.atlassian.crowd.manager.property.PropertyManagerException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;
import com.belvolix.crowd.accessor.BelvoLixIDStaticAccessor;
import com.belvolix.crowd.util.BelvoLixIDForgotPasswordHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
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

public class BelvoLixIDForgetPasswordRESTFilter implements Filter {
	private final Logger logger = LoggerFactory.getLogger(BelvoLixIDForgotFilter.class);
	private final TemplateRenderer templateRenderer;
	private String forgotLoginTemplate = "/templates/secsignid-forgot.vm";

	public BelvoLixIDForgetPasswordRESTFilter(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		BelvoLixIDServletResponseWrapper responseWrapper = new BelvoLixIDServletResponseWrapper(
				(HttpServletResponse) response);

		HttpServletRequest httpServletReq = (HttpServletRequest) request;
		HttpServletResponse httpServletResp = (HttpServletResponse) response;
		String username = httpServletReq.getParameter("username");
		// A missing and an empty username are both rejected before the Authorization header is
		// read, so such a request never reaches the application manager.
		if (username == null || username.equals("")) {
			httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No username given");
			return;
		} else {
			String application = "";
			String cred = "";
			String authorization = httpServletReq.getHeader("Authorization");
			// The scheme check ignores case, so "Basic", "basic" and "BASIC" all pass. A missing
			// header or any other scheme falls to the final else and gets "No basic authentication
			// given".
			if (authorization != null && authorization.toLowerCase().startsWith("basic")) {

				// Cuts the first five characters whatever their case, then trims whitespace. For
				// example, "Basic   abc=" leaves "abc=" for the decoder, and a decode failure is
				// reported as invalid Basic authentication.
				String base64Credentials = authorization.substring("Basic".length()).trim();
				byte[] credDecoded;
				try {
					credDecoded = Base64.getDecoder().decode(base64Credentials);
				} catch (IllegalArgumentException e) {
					httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Basic authentication not valid");
					return;
				}
				String credentials = new String(credDecoded, StandardCharsets.UTF_8);
				// A limit of 2 splits only at the first colon, so a credential that contains
				// colons stays whole. For example, "app:pa:ss" gives application "app" and
				// credential "pa:ss". A decoded string with no colon yields one element and is
				// rejected.
				final String[] values = credentials.split(":", 2);
				if (values.length < 2) {
					httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Basic authentication not valid");
					return;
				}
				application = values[0];
				cred = values[1];

				boolean authed = false;

				Application applicationObject = null;
				try {
					// An unknown application name throws ApplicationNotFoundException, which the
					// outer catch maps to the same message as a wrong credential. A caller
					// therefore cannot tell an unknown application from a bad password.
					applicationObject = BelvoLixIDStaticAccessor.getApplicationManager().findByName(application);
					authed = BelvoLixIDStaticAccessor.getApplicationManager().authenticate(applicationObject,
							new PasswordCredential(cred));
					if (!authed) {
						httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Basic authentication not valid");
						return;
					}
					// The user is looked up through the authenticated application, so only users
					// visible to that application can be found; a miss becomes "User not found".
					User user = BelvoLixIDStaticAccessor.getApplicationService().findUserByName(applicationObject,
							username);

					String mail = user.getEmailAddress();
					if (mail == null || mail.equals("")) {
						httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No mail address set for user");
						return;
					}

					// The mail server check comes after the address check, so a user without an
					// address gets that error even when no mail server is set.
					if (!BelvoLixIDStaticAccessor.getMailManager().isConfigured()) {
						httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No mail server set");
						return;
					} else {
						try {
							// The InternetAddress constructor throws AddressException for a
							// malformed address. On success the filter returns without setting a
							// status or writing output, so the container's default response
							// (status 200) stands.
							BelvoLixIDStaticAccessor.
							getMailManager().sendPlainTextEmail(new InternetAddress(user.getEmailAddress()),
									"Reset password",
									BelvoLixIDForgotPasswordHelper.getStringForMailWithPassword(user));
							return;
						} catch (AddressException e) {
							// All three mail failures give the client the same message. Only the
							// log records which exception occurred and its stack trace.
							httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error sending mail");
							logger.error("AddressException on reset password REST API");
							logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
							return;

						} catch (MailSendException e) {
							httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error sending mail");
							logger.error("MailSendException on reset password REST API");
							logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));

							return;

						} catch (PropertyManagerException e) {
							httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error sending mail");
							logger.error("PropertyManagerException on reset password REST API");
							logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
							return;

						}
					}

				} catch (ApplicationNotFoundException e) {
					httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Basic authentication not valid");
					return;
				} catch (UserNotFoundException e) {
					httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "User not found");
					return;
				}

			} else {
				httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No basic authentication given");
				return;
			}

		}

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {

	}

}
