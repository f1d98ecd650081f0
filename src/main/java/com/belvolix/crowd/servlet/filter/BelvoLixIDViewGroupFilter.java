/*
 * Extends the group view page. After the chain renders the page into a buffering wrapper, the
 * filter reads the group name and directory id from the request and loads that group's sign-in
 * method settings through the data accessor. It publishes them to a template as maps keyed
 * "groupName;directoryId", along with the global enable flags and the lower-cased names of five
 * special groups. The rendered template is injected into the buffered page. If anything in the
 * main try block throws, the unchanged buffered page is written instead, so the page still appears
 * without the additions.
 */
package com.belvolix.crowd.servlet.filter;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCharArrayWriter;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.atlassian.common.util.BelvoLixIDServletResponseWrapper;
import com.belvolix.atlassian.common.util.BelvoLixIDTemplateHelper;
import com.belvolix.crowd.accessor.BelvoLixIDStaticAccessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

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

public class BelvoLixIDViewGroupFilter implements Filter
{
	private final Logger logger = LoggerFactory.getLogger(BelvoLixIDViewGroupFilter.class);

	private final TemplateRenderer templateRenderer;
	private final DirectoryManager directoryManager;
	private String viewGroupTemplate = "/templates/secsignid-viewgroup.vm";
	private BelvoLixIDDataAccessor dataAccessor;

	public BelvoLixIDViewGroupFilter( TemplateRenderer templateRenderer, DirectoryManager directoryManager,
			BelvoLixIDDataAccessor dataAccessor)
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
		
		// The chain runs before any parameter is read, so the original page is already in the
		// wrapper when a later step fails and the catch block writes it out.
		chain.doFilter(request, responseWrapper);
		try
		{
			
			String groupName = "";
			// "name" takes precedence over "groupName". If neither is present, groupName is null,
			// and the flow ends in the outer catch by the time isCreatedGroup lower-cases it.
			if (request.getParameter("name") != null)
				groupName = request.getParameter("name");
			else
				groupName = request.getParameter("groupName");
			String diridString = request.getParameter("directoryID");
			// A missing or non-numeric directoryID, such as "abc", makes Long.parseLong throw
			// NumberFormatException. Control jumps straight to the outer catch, leaving the page
			// without additions.
			long dirid = Long.parseLong(diridString);
			
			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("contextPath", httpServletReq.getContextPath());
			context.put("groupName", groupName);
			// All these maps receive at most one entry each, because only one group and directory
			// pair is processed per request.
			Map<String, Boolean> pwdAllowedMappings = new TreeMap<>();
			Map<String, Boolean> passwordlessMappings = new TreeMap<>();
			Map<String, Boolean> twoStepMappings = new TreeMap<>();
			Map<String, Boolean> totpMappings = new TreeMap<>();
			Map<String, Boolean> mailotpMappings = new TreeMap<>();
			Map<String, Boolean> fidoMappings = new TreeMap<>();
			 Map<String, String> dirMapping = new TreeMap<>();

			
				Directory directory = dataAccessor.getDirectory(dirid);
				
				
					try {
						// The returned group is not kept; the call serves as an existence check.
						// GroupNotFoundException skips every put below, so all maps stay empty.
						BelvoLixIDStaticAccessor.getDirectoryManager()
								.findGroupByName(directory.getId(), groupName);
		
						// dirMapping is filled before the settings are read, so it can hold an
						// entry even when a later call in this block throws.
						dirMapping.put(directory.getId().toString(), directory.getName());
		
						BelvoLixID2FASettings settings = dataAccessor
								.get2FASettingsForGroup(groupName, directory.getId());
						// Each flag is true only when the stored value equals AuthIsAllowed; any
						// other value gives false. A null settings object or null value throws a
						// NullPointerException, which none of the inner catches handle, so it
						// falls to the outer catch.
						boolean pwdAllowed = settings
								.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
						boolean passwordlessAllowed = settings.getPasswordlessAllowed()
								.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
						boolean twoStepAllowed = settings.getTwoStepAllowed()
								.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
						boolean mailotpAllowed = settings.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
						boolean totpAllowed = settings.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
						boolean fidoAllowed = settings.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
		
						// The key joins group name and directory id with a semicolon. For example,
						// group "developers" in directory 32769 gives "developers;32769".
						pwdAllowedMappings.put(groupName + ";" + directory.getId(),
								pwdAllowed);
						passwordlessMappings.put(groupName + ";" + directory.getId(),
								passwordlessAllowed);
						twoStepMappings.put(groupName + ";" + directory.getId(),
								twoStepAllowed);
						totpMappings.put(groupName + ";" + directory.getId(),
								totpAllowed);
						fidoMappings.put( groupName + ";" + directory.getId(), fidoAllowed);
						mailotpMappings.put( groupName + ";" + directory.getId(), mailotpAllowed);
					} 
					 catch (GroupNotFoundException e) {
						// group is not in this directory, the mappings stay empty
					} catch (DirectoryNotFoundException e) {
						// These four exceptions are only logged, and rendering continues with
						// whatever entries were put before the throw.
						logger.error("DirectoryNotFoundException on get Groups for Groupname on viewGroup");
					} catch (OperationFailedException e) {
						logger.error("OperationFailedException on get Groups for Groupname on viewGroup");
					} catch (InvalidAuthenticationException e) {
						logger.error("InvalidAuthenticationException on get Groups for Groupname on viewGroup");
					} catch (ApplicationPermissionException e) {
						logger.error("ApplicationPermissionException on get Groups for Groupname on viewGroup");
					}
			
			context.put("dirMapping", dirMapping);
			context.put("pwdAllowedMappings", pwdAllowedMappings);
			context.put("passwordlessMappings", passwordlessMappings);
			context.put("twoStepMappings", twoStepMappings);
			context.put("mailotpMappings", mailotpMappings);
			context.put("totpMappings", totpMappings);
			context.put("fidoMappings", fidoMappings);

			// These switches are global and are read the same way for every group.
			context.put("twoStepEnabled", BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled());
			context.put("fidoEnabled", BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled());
			context.put("totpEnabled", BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled());
			context.put("mailotpEnabled", BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled());
			context.put("passwordlessEnabled", BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled());
			
			// The special group names are passed lower-cased, the same form isCreatedGroup and
			// isDeactivatedCreatedGroup compare against. For example, "2SASecSignIDAllowed"
			// becomes "2sasecsignidallowed".
			context.put("PASSWORDLESSGROUPNAME", "PasswordlessAllowed".toLowerCase());
			context.put("TWOSTEPGROUPNAME", "2SASecSignIDAllowed".toLowerCase());
			context.put("MAILOTPGROUPNAME", "2SAMailOTPAllowed".toLowerCase());
			context.put("TOTPGROUPNAME", "2SATOTPAllowed".toLowerCase());
			context.put("FIDOGROUPNAME", "2SAFIDOAllowed".toLowerCase());

			context.put("req", request);
					
			context.put("isCreatedGroup", isCreatedGroup(groupName));
			context.put("isDeactivatedCreatedGroup",  isDeactivatedCreatedGroup( groupName));
			// This key uses the dirid parsed from the request, while the maps above use
			// directory.getId().
			context.put("groupLinkToAdd", new BelvoLixIDTemplateHelper()
					.getGroupLinkToAdd(groupName + ";" + dirid));
				
			logger.debug("context map of view user filter: " + BelvoLixIDMappingUtils.toString(context));

			BelvoLixIDCharArrayWriter renderedTemplate = new BelvoLixIDCharArrayWriter();
			templateRenderer.render(viewGroupTemplate, context, renderedTemplate);
			// No marker is passed here, unlike the forgot filter's "</head>", so the wrapper's own
			// placement rule applies.
			responseWrapper.inject(renderedTemplate);

			PrintWriter responseOutput = response.getWriter();
			response.setContentLength(responseWrapper.length());
			responseOutput.write(responseWrapper.toString());
			responseOutput.close();
		}
		catch (Exception exception)
		{
			// Fallback for any exception from the main block, including NumberFormatException and
			// NullPointerException. The buffered page is written unchanged, and nothing is logged.
			PrintWriter responseOutput = response.getWriter();
			response.setContentLength(responseWrapper.length());
			responseOutput.write(responseWrapper.toString());
			responseOutput.close();
		}
	}

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
    public void destroy() {}
	
	/**
	 * Matches the name case-insensitively against five fixed group names. For example,
	 * "2satotpallowed" and "2SATOTPALLOWED" both return true, and a null name throws
	 * NullPointerException.
	 */
	private Boolean isCreatedGroup(String groupName){
		if (groupName.toLowerCase().equals("PasswordlessAllowed".toLowerCase()))
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SASecSignIDAllowed".toLowerCase()))
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SAFIDOAllowed".toLowerCase()))
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SATOTPAllowed".toLowerCase()))
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SAMailOTPAllowed".toLowerCase()))
		{
			return  true;
		}
		return false;
	} 
	
	/**
	 * Returns true only when the name matches one of the five special groups and that method's
	 * global switch is off. For example, "2SAFIDOAllowed" gives true while getFidoAuthEnabled() is
	 * false and false once it is enabled.
	 */
	private Boolean isDeactivatedCreatedGroup(String groupName){
		
		if (groupName.toLowerCase().equals("PasswordlessAllowed".toLowerCase()) && !BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled())
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SASecSignIDAllowed".toLowerCase())&& !BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled())
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SAFIDOAllowed".toLowerCase())&& !BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled())
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SATOTPAllowed".toLowerCase())&& !BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled())
		{
			return  true;
		}
		if (groupName.toLowerCase().equals("2SAMailOTPAllowed".toLowerCase())&&  !BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled())
		{
			return  true;
		}
		return false;
	}
}
