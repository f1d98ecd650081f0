/*
 * Admin POST endpoint that saves which sign-in methods a user group allows, answering with JSON
 * that holds a success flag and, on failure, errorMsg. Two request parameters choose the work and
 * are checked independently: one applies the same six form flags to every group mapping key the
 * data accessor knows, the other to a single group named by groupname and dirid. For each group a
 * settings object is built, stored under a key made from the lowercased group name with spaces
 * turned into "___", then ";" and the directory id, written to the audit log and, depending on two
 * static settings, mailed to admins and to group members. If neither parameter is present nothing
 * is written to the response.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDGroupActivationServlet extends HttpServlet
{
	private static final long serialVersionUID = 6842235411471448500L;
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDGroupActivationServlet.class);
    /**
     * Supplies group keys, storage of the settings, the audit log, the mails and the current user.
     */
    private BelvoLixIDDataAccessor dataAccessor;

    HashMap<String, String> groupMappings;

    public BelvoLixIDGroupActivationServlet(BelvoLixIDDataAccessor dataAccessor)
    {
	this.dataAccessor = dataAccessor;
    }

    /**
     * Marks the handler as reachable by administrators only.
     */
    @AdminOnly
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
	// One answer object is shared by every branch, so any error reply goes out with success false
	// plus errorMsg.
	JSONObject answerObject = new JSONObject();
	dataAccessor.getUserCurrentlyLoggedIn();

	try
	{
	    request.getParameterMap();

	    // Only presence matters; any value, even empty, starts the update of all groups.
	    if (request.getParameter("secsignid-save-all-group") != null)
	    {
		Set<String> allUserGroups = dataAccessor.getAllUserGroupsMappingKeys();
		for (String mappingKey : allUserGroups)
		{
		    // Each mapping key is split into group name and directory id by
		    // BelvoLixIDMappingUtils, and the key is rebuilt from these two below.
		    String groupName = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(mappingKey);
		    long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(mappingKey);

		    boolean pwdAllowed;
		    boolean passwordlessAllowed;
		    boolean twostepAllowed;
		    boolean mailotpAllowed;
		    boolean totpAllowed;
		    boolean fidoAllowed;

		    // Boolean.valueOf gives true only for "true" in any letter case; a missing or other
		    // value, including null, gives false, so an absent flag counts as not allowed.
		    pwdAllowed = Boolean.valueOf(request.getParameter("pwdAllowedValue"));
		    passwordlessAllowed = Boolean.valueOf(request.getParameter("passwordlessValue"));
		    twostepAllowed = Boolean.valueOf(request.getParameter("twoStepValue"));
		    mailotpAllowed = Boolean.valueOf(request.getParameter("mailotpValue"));
		    totpAllowed = Boolean.valueOf(request.getParameter("totpValue"));
		    fidoAllowed = Boolean.valueOf(request.getParameter("fidoValue"));

		    HashMap<String, String> allowedMapping = new HashMap<String, String>();
		    allowedMapping.put(groupName.toLowerCase().replace(" ", "___") + ";" + dirid, "activate");

		    HashMap<String, String> notAllowedMapping = new HashMap<String, String>();
		    notAllowedMapping.put(groupName.toLowerCase().replace(" ", "___") + ";" + dirid, "deactivate");

		    // A fresh settings object per group, so values never carry over from the previous
		    // group.
		    BelvoLixID2FASettings settingsToSave = new BelvoLixID2FASettings();

		    try
		    {
			// When password sign-in is allowed none of the setters run and the object keeps the
			// values its constructor leaves; otherwise each of the five methods is set explicitly
			// to allowed or not allowed.
			if (!pwdAllowed)
			{
			    if (passwordlessAllowed)
				settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			    else
				settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			    if (twostepAllowed)
				settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			    else
				settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			    if (mailotpAllowed)
				settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			    else
				settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			    if (totpAllowed)
				settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			    else
				settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			    if (fidoAllowed)
				settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			    else
				settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			}
			
			// For group "Dev Team" in directory 10000 the key is "dev team" with the space
			// replaced, giving "dev___team;10000".
			HashMap<String, BelvoLixID2FASettings> toSaveMappings = new HashMap<String, BelvoLixID2FASettings>();
			toSaveMappings.put(groupName.toLowerCase().replace(" ", "___") + ";" + dirid, settingsToSave);
			// The map holds one entry, so each save call stores just this group.
			dataAccessor.save2FAGroupMappings(toSaveMappings);
			
			// The audit entry records all six flags and the client address from getRemoteAddr.
			dataAccessor.logGroup2FAChangeToAuditLog(groupName, dirid, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed, request.getRemoteAddr());
			
			// The mail names the acting admin by the current user's name and directory id.
			if(BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
				dataAccessor.mail2FAChangeOfGroupToInformGroup(groupName, dirid, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed, this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
			}
			if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
				dataAccessor.mail2FAChangeToGroupMembers(groupName, dirid);
			}

		    } catch (GroupNotFoundException e)
		    {
			// Any of these exceptions ends the whole loop with an error reply; groups handled
			// earlier in the loop stay saved.
			logger.error("GroupNotFoundException on changing GroupMappings: " + e.getMessage());
			answerObject.put("success", false);
			response.setContentType("application/json");

			answerObject.put("errorMsg", "GroupNotFoundException on changing mappings");
			response.getWriter().write(answerObject.toString());
			return;
		    } catch (OperationFailedException e)
		    {
			logger.error("OperationFailedException on changing GroupMappings: " + e.getMessage());
			answerObject.put("success", false);
			response.setContentType("application/json");

			answerObject.put("errorMsg", "OperationFailedException on changing mappings");
			response.getWriter().write(answerObject.toString());
			return;
		    } catch (DirectoryNotFoundException e)
		    {
			logger.error("DirectoryNotFoundException on changing GroupMappings: " + e.getMessage());
			answerObject.put("success", false);
			response.setContentType("application/json");

			answerObject.put("errorMsg", "DirectoryNotFoundException on changing mappings");
			response.getWriter().write(answerObject.toString());
			return;
		    } catch (DirectoryPermissionException e)
		    {
			logger.error("DirectoryPermissionException on changing GroupMappings: " + e.getMessage());
			answerObject.put("success", false);

			answerObject.put("errorMsg", "DirectoryPermissionException on changing mappings");
			// The content type is still set before getWriter, as a servlet needs for the type and
			// encoding to apply to the writer.
			response.setContentType("application/json");
			response.getWriter().write(answerObject.toString());
			return;
		    } catch (ApplicationPermissionException e)
		    {
			logger.error("ApplicationPermissionException on changing GroupMappings: " + e.getMessage());
			answerObject.put("success", false);

			answerObject.put("errorMsg", "ApplicationPermissionException on changing mappings");
			response.setContentType("application/json");
			response.getWriter().write(answerObject.toString());
			return;
		    } catch (InvalidAuthenticationException e)
		    {
			logger.error("InvalidAuthenticationException on changing GroupMappings: " + e.getMessage());
			answerObject.put("success", false);

			answerObject.put("errorMsg", "InvalidAuthenticationException on changing mappings");
			response.setContentType("application/json");
			response.getWriter().write(answerObject.toString());
			return;
		    }
		}

		// Reached only after every group was saved; with no group keys at all the reply is still
		// success true with nothing stored.
		answerObject.put("success", true);
		response.setContentType("application/json");
		response.getWriter().write(answerObject.toString());

	    }
	    // Checked even when the all-groups branch already ran, so both actions can run in one
	    // request.
	    if (request.getParameter("secsignid-save-auth-group") != null)
	    {
		String groupName = request.getParameter("groupname");
		String diridString = request.getParameter("dirid");
		// A missing or non-numeric dirid makes Long.parseLong throw NumberFormatException, which
		// is not among the caught types and so leaves doPost.
		long dirid = Long.parseLong(diridString);

		boolean pwdAllowed;
		boolean passwordlessAllowed;
		boolean twostepAllowed;
		boolean mailotpAllowed;
		boolean totpAllowed;
		boolean fidoAllowed;

		pwdAllowed = Boolean.valueOf(request.getParameter("pwdAllowedValue"));
		passwordlessAllowed = Boolean.valueOf(request.getParameter("passwordlessValue"));
		twostepAllowed = Boolean.valueOf(request.getParameter("twoStepValue"));
		mailotpAllowed = Boolean.valueOf(request.getParameter("mailotpValue"));
		totpAllowed = Boolean.valueOf(request.getParameter("totpValue"));
		fidoAllowed = Boolean.valueOf(request.getParameter("fidoValue"));

		// Built by the same rules as in the all-groups branch, so a single save matches what the
		// bulk save would store for this group.
		BelvoLixID2FASettings settingsToSave = new BelvoLixID2FASettings();
		try
		{
		    if (!pwdAllowed)
		    {
			if (passwordlessAllowed)
			    settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			else
			    settingsToSave.setPasswordlessAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			if (twostepAllowed)
			    settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			else
			    settingsToSave.setTwoStepAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			if (mailotpAllowed)
			    settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			else
			    settingsToSave.setMailOtpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			if (totpAllowed)
			    settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			else
			    settingsToSave.setTotpAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
			if (fidoAllowed)
			    settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsAllowed);
			else
			    settingsToSave.setFidoAllowed(BelvoLixIDCommonConstants.AuthIsNotAllowed);
		    }	
		    
		    HashMap<String, BelvoLixID2FASettings> toSaveMappings = new HashMap<String, BelvoLixID2FASettings>();
		    // Same key format as the bulk branch, so this save replaces any stored entry for the
		    // same group and directory.
		    toSaveMappings.put(groupName.toLowerCase().replace(" ", "___") + ";" + dirid, settingsToSave);
		    dataAccessor.save2FAGroupMappings(toSaveMappings);
		    
		    dataAccessor.logGroup2FAChangeToAuditLog(groupName, dirid, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed, request.getRemoteAddr());
		    
		    if(BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
				dataAccessor.mail2FAChangeOfGroupToInformGroup(groupName, dirid, pwdAllowed, passwordlessAllowed, twostepAllowed, mailotpAllowed, totpAllowed, fidoAllowed, this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId());
			}
			if(BelvoLixIDCommonStaticAccessor.getInformUser()) {
				dataAccessor.mail2FAChangeToGroupMembers(groupName, dirid);
			}

		    // Success is written only after save, audit log and the selected mails have all
		    // finished.
		    answerObject.put("success", true);
		    response.setContentType("application/json");
		    response.getWriter().write(answerObject.toString());
		} catch (GroupNotFoundException e)
		{
		    logger.error("GroupNotFoundException on changing GroupMappings: " + e.getMessage());
		    answerObject.put("success", false);
		    response.setContentType("application/json");

		    answerObject.put("errorMsg", "GroupNotFoundException on changing mappings");
		    response.getWriter().write(answerObject.toString());
		    return;
		} catch (OperationFailedException e)
		{
		    logger.error("OperationFailedException on changing GroupMappings: " + e.getMessage());
		    answerObject.put("success", false);
		    response.setContentType("application/json");

		    answerObject.put("errorMsg", "OperationFailedException on changing mappings");
		    response.getWriter().write(answerObject.toString());
		    return;
		} catch (DirectoryNotFoundException e)
		{
		    logger.error("DirectoryNotFoundException on changing GroupMappings: " + e.getMessage());
		    answerObject.put("success", false);
		    response.setContentType("application/json");

		    answerObject.put("errorMsg", "DirectoryNotFoundException on changing mappings");
		    response.getWriter().write(answerObject.toString());
		    return;
		} catch (DirectoryPermissionException e)
		{
		    logger.error("DirectoryPermissionException on changing GroupMappings: " + e.getMessage());
		    answerObject.put("success", false);

		    answerObject.put("errorMsg", "DirectoryPermissionException on changing mappings");
		    response.setContentType("application/json");
		    response.getWriter().write(answerObject.toString());
		    return;
		} catch (ApplicationPermissionException e)
		{
		    logger.error("ApplicationPermissionException on changing GroupMappings: " + e.getMessage());
		    answerObject.put("success", false);

		    answerObject.put("errorMsg", "ApplicationPermissionException on changing mappings");
		    response.setContentType("application/json");
		    response.getWriter().write(answerObject.toString());
		    return;
		} catch (InvalidAuthenticationException e)
		{
		    logger.error("InvalidAuthenticationException on changing GroupMappings: " + e.getMessage());
		    answerObject.put("success", false);

		    answerObject.put("errorMsg", "InvalidAuthenticationException on changing mappings");
		    response.setContentType("application/json");
		    response.getWriter().write(answerObject.toString());
		    return;
		}

	    }
	} catch (DirectoryNotFoundException e)
	{
	    logger.error("DirectoryNotFoundException on changing GroupMappings: " + e.getMessage());
	    answerObject.put("success", false);
	    response.setContentType("application/json");
	    answerObject.put("errorMsg", "DirectoryNotFoundException on changing mappings");
	    response.getWriter().write(answerObject.toString());
	    return;
	} catch (OperationFailedException e)
	{
	    logger.error("OperationFailedException on changing GroupMappings: " + e.getMessage());
	    // The nested try keeps a JSONException raised while building this error reply from leaving
	    // doPost; it is only logged.
	    try
	    {
		answerObject.put("success", false);
		response.setContentType("application/json");
		answerObject.put("errorMsg", "DirectoryNotFoundException on changing mappings");
		response.getWriter().write(answerObject.toString());
		return;
	    } catch (JSONException e1)
	    {
		logger.error("JSON ERROR ON GROUPACTIVATIONSERVLET SENDING ERROR: " + e1.getMessage());
		return;
	    }
	} catch (JSONException e)
	{
	    // Only logged; no reply is written in this case, so the client receives whatever the
	    // response already holds.
	    logger.error("JSON ERROR ON GROUPACTIVATIONSERVLET: " + e.getMessage());
	    return;
	}

    }
}
