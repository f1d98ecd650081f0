/*
 * Serves the forgot-password and forgot-username pages. GET shows the start form, or, when a
 * reset-password parameter is present, checks the emailed reset token and shows the new-password
 * form. POST looks at which form field is present and either sends a reset mail, sends usernames
 * by mail, or sets the new password. Each branch fills the shared context map with a flag such as
 * "start", "reset-password" or "password-reset-done" and renders the template picked by
 * getForgotTemplate. The context field is rebuilt at the start of doGet and doPost and then
 * written by the handler methods, which is why both entry points are synchronized.
 */
package com.belvolix.crowd.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidEmailAddressException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.manager.mail.MailSendException;
import com.atlassian.crowd.manager.property.PropertyManagerException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.crowd.accessor.BelvoLixIDStaticAccessor;
import com.belvolix.crowd.util.BelvoLixIDForgotPasswordHelper;

import java.io.IOException;
import java.util.HashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the servlet as reachable without authentication, so users who cannot log in can still use
 * these pages.
 */
@UnrestrictedAccess
public class BelvoLixIDForgotFormServlet extends HttpServlet {
        
	private static final long serialVersionUID = 6021643587383083271L;

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDForgotFormServlet.class);
	
	/**
	 * Default template path, returned by getForgotTemplate when the Crowd-style login setting is
	 * off.
	 */
	private String forgotFormTemplate = "/templates/secsignid-forgot-form.vm";
	/**
	 * Crowd-style template path, returned by getForgotTemplate when getUseNewCrowdLogin is true.
	 */
	private String forgotFormTemplateCrowd = "/templates/secsignid-crowd-forgot-form.vm";
        
        /**
         * Renders every response of this servlet, always into the response writer.
         */
        private final TemplateRenderer templateRenderer;
        
        /**
         * Only handleForgotPassword uses it, to look up the user by the entered key.
         */
        private BelvoLixIDDataAccessor dataAccessor;
        
        /**
         * Per-request render model kept in an instance field, so it is only consistent while one
         * synchronized doGet or doPost runs; handlers add flags to it and never clear it.
         */
        private HashMap<String,Object> context;
        
        /**
         * Both collaborators come in through the constructor; everything else is reached through
         * the static accessors.
         */
        public BelvoLixIDForgotFormServlet(TemplateRenderer templateRenderer, BelvoLixIDDataAccessor dataAccessor){
                this.templateRenderer = templateRenderer;
                this.dataAccessor = dataAccessor;
        }
        
        @Override
        protected synchronized void doGet(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
                // A fresh map per request keeps flags such as "errormsg" from a previous request
                // out of this page.
                context = new HashMap<String, Object>();
		// Base path the template can use to build links back to this servlet.
		context.put("belvolixServletPath", "/plugins/servlet/secsignid");
		// Exposing the request lets the template read parameters such as token, username and
		// directoryId directly.
		context.put("req", httpServletReq);
                 
		logger.debug("GET URL '" + httpServletReq.getRequestURI() + "'");
		logger.debug("    path info [get]: " + httpServletReq.getPathInfo());
		// only parameter names are logged, values may contain reset tokens
		logger.debug("    parameter [get]: " + httpServletReq.getParameterMap().keySet() );
		logger.debug("    header [get]: " + BelvoLixIDMappingUtils
				.headerToString(httpServletReq) );
		
		// getSession creates a session if none exists; the SAML values are only logged here, not
		// used.
		HttpSession session = httpServletReq.getSession();
		logger.debug("    session [get] SAMLRequest: " + session.getAttribute("SAMLRequest"));
		logger.debug("    session [get] RelayState: " + session.getAttribute("RelayState"));
		
		// The content type is set before any getWriter call so that the writer uses UTF-8.
		httpServletResp.setContentType("text/html;charset=utf-8");
				
                // Without a configured mail manager no reset mail can be sent, so the page shows
                // only the "nomail" section, even for reset links.
                if(BelvoLixIDStaticAccessor.getMailManager().isConfigured()){
                        // Only the presence of the parameter counts; any value, even empty, leads
                        // to the token check.
                        if(httpServletReq.getParameter("reset-password") != null){
                                handleResetPassword(httpServletReq,httpServletResp);
                                return;
                        }
                        
                        context.put("start", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                }else{
                        context.put("nomail", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                }                  
        }

        private void handleResetPassword(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws RenderingException, IOException {
                
                String token = httpServletReq.getParameter("token");
                String username = httpServletReq.getParameter("username");
                String diridString = httpServletReq.getParameter("directoryId");
                // -1 is passed on when no directoryId is given, leaving the decision to
                // isValidResetToken.
                long dirid = -1;
                if(diridString != null){
                        // A non-numeric value makes parseLong throw NumberFormatException, which
                        // is not caught here and leaves doGet.
                        dirid = Long.parseLong(diridString);
                }
                // The forgotten-login manager alone decides validity; username and token may still
                // be null at this point.
                boolean validToken = BelvoLixIDStaticAccessor.getForgottenLoginManager().isValidResetToken(dirid, username, token);
                if (!validToken) {
                        // error
                        context.put("no-valid-token", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                // Only the flag is stored; the template takes token, username and directoryId from
                // the request under "req" so the new-password form can post them back.
                context.put("reset-password", Boolean.TRUE);
                this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
        }
        
        @Override
        protected synchronized void doPost(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
                // Set before any rendering, as in doGet, so every branch writes UTF-8.
                httpServletResp.setContentType("text/html;charset=utf-8");
                logger.debug("POST URL '" + httpServletReq.getRequestURI() + "'");
		logger.debug("    path info [post]: " + httpServletReq.getPathInfo());
		// only parameter names are logged, values may contain passwords and reset tokens
		logger.debug("    parameter [post]: " + httpServletReq.getParameterMap().keySet() );
		logger.debug("    header [post]: " + BelvoLixIDMappingUtils
				.headerToString(httpServletReq) );
		
		HttpSession session = httpServletReq.getSession();
		logger.debug("    session [get] SAMLRequest: " + session.getAttribute("SAMLRequest"));
		logger.debug("    session [get] RelayState: " + session.getAttribute("RelayState"));
                
                // Unlike doGet, this map gets no "belvolixServletPath" entry.
                context = new HashMap<String,Object>();
                context.put("req", httpServletReq);
                
                // The order of these checks decides the action: a request carrying forgot_username
                // and forgot_mail is handled as a password reset only.
                if (httpServletReq.getParameter("forgot_username") != null) {
                        handleForgotPassword(httpServletReq, httpServletResp);
			return;
		}

		if (httpServletReq.getParameter("forgot_mail") != null) {
                        handleForgotUsername(httpServletReq, httpServletResp);
			return;
		}
                
                if (httpServletReq.getParameter("new_password_send") != null) {
                        handleNewPassword(httpServletReq, httpServletResp);
			return;
		}
		
		// A POST without any of the three known fields falls back to the start form.
		context.put("start", Boolean.TRUE);
		this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
        }

        private void handleNewPassword(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws RenderingException, IOException {
                
                String passwordString = httpServletReq.getParameter("password");
		String rePasswordString = httpServletReq.getParameter("re_password");
                String token = httpServletReq.getParameter("token");
                String username = httpServletReq.getParameter("username");
                String diridString = httpServletReq.getParameter("directoryId");
                
                // No null check here: a missing directoryId makes parseLong throw outside the try
                // block below.
                long dirid = Long.parseLong(diridString);
                
                // Exact, case-sensitive comparison; on mismatch the reset form is shown again with
                // an error and nothing is changed.
                if(!passwordString.equals(rePasswordString)){
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.nonmatch.password"));
                        context.put("reset-password", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                try {
                        // The token goes to the manager together with the new credential, so the
                        // reset depends on its checks and not on the earlier GET check alone.
                        BelvoLixIDStaticAccessor.getForgottenLoginManager().resetUserCredential(dirid, username, new PasswordCredential(passwordString), token);
                } catch (UserNotFoundException e) {
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.failed"));
                        context.put("reset-password", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                } catch (DirectoryNotFoundException e) {
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.failed"));
                        context.put("reset-password", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                } catch (OperationFailedException e) {
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.failed"));
                        context.put("reset-password", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                } catch (InvalidCredentialException e) {
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.password.not.valid"));
                        context.put("reset-password", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                } catch (DirectoryPermissionException e) {
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.failed"));
                        context.put("reset-password", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                } catch (Exception e){
                        
                        context.put("no-valid-token", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                // Reached only when resetUserCredential returned without throwing.
                context.put("password-reset-done", Boolean.TRUE);
                this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
        }

        private void handleForgotPassword(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws RenderingException, IOException {
                String enteredUsername = httpServletReq.getParameter("forgot_username");
                // Null and empty input both go back to the start form with a "no username"
                // message.
                if(enteredUsername == null || enteredUsername.equals("")){
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.nousername"));
                        context.put("start", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                User user;
                try {
                        // The lookup goes through the BelvoLix data accessor by key, not straight
                        // through Crowd; the first match is used.
                        user = this.dataAccessor.getUserForKeyFirst(enteredUsername);
                } catch (OperationFailedException e1) {
                        // A failed lookup is reported as a generic Crowd error on the start form.
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.crowd.failed"));
                        context.put("start", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                // An unknown user gets the same "password-reset-ready" page as a successful send,
                // so the response does not show whether the name exists.
                if(user == null){
                        context.put("password-reset-ready", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                // The mail goes to the address stored on the user, never to anything typed into
                // the form.
                String userMail = user.getEmailAddress();
                try {
                        // The subject is a fixed English string; the body, built by the helper
                        // from the user, is the mail text itself.
                        BelvoLixIDStaticAccessor.getMailManager().sendPlainTextEmail(new InternetAddress(userMail),
                                "Reset password", 
                                 BelvoLixIDForgotPasswordHelper.getStringForMailWithPassword(user));
                } catch (AddressException e) {
                        // Only the exception type is logged; the stack trace goes to standard
                        // error.
                        logger.error("AddressException on handle ForgotPassword");
			e.printStackTrace();
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.wrong.mail"));
                        context.put("start", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                        
                } catch (MailSendException e) {
                        logger.error("MailSendException on handle ForgotPassword");
			e.printStackTrace();
                        // A mail delivery failure shows a mail-problem message on the start form.
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.mail.problem"));
                        context.put("start", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                } catch (PropertyManagerException e) {
                        logger.error("PropertyManagerException on handle ForgotPassword");
			e.printStackTrace();
                        // A settings read failure asks the user to contact an administrator.
                        context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.ask.admin"));
                        context.put("start", Boolean.TRUE);
                        this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
                        return;
                }
                
                // Same flag as the unknown-user case above, so both outcomes look alike.
                context.put("password-reset-ready", Boolean.TRUE);
                this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
        }

        private void handleForgotUsername(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws RenderingException, IOException {
                String enteredMail = httpServletReq.getParameter("forgot_mail");
		
		// Null and empty input both return to the start form with an empty-email message.
		if(enteredMail == null || enteredMail.equals("")){
			
			context.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.empty.email"));
			context.put("start", Boolean.TRUE);
			this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
			return;
			
		}
                
                try {
			// only the application named "crowd" is used
			Application crowdApp = BelvoLixIDStaticAccessor.getApplicationManager().findByName("crowd");
				
			// The manager finds the users for this address within the "crowd" application and
			// mails their usernames.
			BelvoLixIDStaticAccessor.getForgottenLoginManager().sendUsernames(crowdApp, enteredMail);
		} catch (ApplicationNotFoundException e) {
			// ignored, the same result page is shown
		} catch (InvalidEmailAddressException e) {
                        e.printStackTrace();
		}
                
		// Shown whatever happened above, including a missing application or an invalid address, so
		// the page never tells whether usernames were sent.
		context.put("username-send-ready", Boolean.TRUE);
		this.templateRenderer.render(getForgotTemplate(), context, httpServletResp.getWriter());
        }
        
        private String getForgotTemplate() {
            
            // true selects the Crowd-style form; otherwise the default BelvoLix form is used.
            if(BelvoLixIDCommonStaticAccessor.getUseNewCrowdLogin()){
                    return forgotFormTemplateCrowd;
            }else{
                    return forgotFormTemplate;
            }
        }
}
