/*
 * Renders the user profile tab as HTML for the currently logged-in user by filling a template
 * context and handing it to the injected TemplateRenderer. doGet adds entries in order: request
 * data, then whatever the user info provider derives from that context, then the user object and
 * name. Later entries win on key clashes. A private helper looks up the ID string stored for a
 * user key in that user's directory and returns its first ID.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.contextprovider.BelvoLixIDUserInfoProvider;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDProfileTabServlet extends HttpServlet
{
    private static final long serialVersionUID = 6021643587383083271L;
    private static final Logger   logger = LoggerFactory.getLogger(BelvoLixIDProfileTabServlet.class);
    private String profileTabTemplate = "/templates/secsignid-profiletab.vm";
    private final TemplateRenderer templateRenderer;
    private BelvoLixIDDataAccessor dataAccessor;
    public BelvoLixIDProfileTabServlet(final TemplateRenderer templateRenderer, BelvoLixIDDataAccessor dataAccessor) {
        this.templateRenderer = templateRenderer;
        this.dataAccessor= dataAccessor;
    }
    
    protected void doGet(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp) throws IOException
    {            
        HashMap<String, Object> context=new HashMap<String, Object>();
        context.put("contextPath", httpServletReq.getContextPath());    
        
        User appUser = dataAccessor.getUserCurrentlyLoggedIn();
        dataAccessor.getUserKeyForUsername(appUser.getName());
        context.put("name", appUser.getName());
        
        context.put("req", httpServletReq);
        
        BelvoLixIDUserInfoProvider infoProvider = new BelvoLixIDUserInfoProvider();
        // The provider receives the partly built map, and its returned entries are merged in. Any
        // key it shares with contextPath, name or req replaces that value.
        context.putAll(infoProvider.getContextMap(context));
        // Put after the merge, so the provider's map cannot overwrite these user values.
        context.put("profileUser", appUser); 
        context.put("bitbucketuser", appUser.getName());
        // Form-encoded UTF-8 name for use in URLs, e.g. "jo smith" becomes "jo+smith".
        String userurl = URLEncoder.encode(appUser.getName(),"utf-8");
        context.put("bitbucketuserurldec", userurl);
        
        // The content type with charset is set before getWriter is called, so the writer encodes
        // the rendered page as UTF-8.
        httpServletResp.setContentType("text/html;charset=utf-8");     
        templateRenderer.render(profileTabTemplate, context, httpServletResp.getWriter());  
    }
    
    /**
     * Returns the first ID parsed from the string stored for the user key in the user's own
     * directory, or null when the parsed array is empty. Lookup failures propagate as the declared
     * exceptions.
     */
    private String getBelvoLixIdForUser(User user, String userKey) throws 
            ApplicationPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException, InvalidAuthenticationException
    {
        String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
        
        String []idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
        
        if(idArray.length != 0)
            return idArray[0];
        return null;
    }
}
