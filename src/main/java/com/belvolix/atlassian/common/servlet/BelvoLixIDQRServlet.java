/*
 * Handles AJAX POSTs around an ID: polling whether it was restored, polling whether it was
 * created, or validating a wished-for ID and requesting a QR code for it. doPost picks one action
 * from which request parameter is present and always answers with a JSON object that the chosen
 * method fills in. Creation runs local checks (empty, reserved names, illegal characters,
 * duplicates via the data accessor) before asking the remote server. It turns on two-step
 * authentication for the user only once a QR code has come back. Failures reach the client as a
 * localized "errormsg" entry rather than as an HTTP error status.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateQRCodeResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTCreateBelvoLixIDResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTDevicesResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDAuthenticationUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Servlet is making ajax communication possible. There are three possible methods:
 * 1. check if ID was restored
 * 2. check if ID was created
 * 3. create belvolix ID (inclusive the fetching of qr code)
 *
 */
@SuppressWarnings("deprecation")
public class BelvoLixIDQRServlet extends HttpServlet
{
    public static final String USERNAME_SESSION_ATTRIBUTE_KEY = "qr.username";
	private static final long serialVersionUID = 6842235411471448500L;
	// SLF4J Logger
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDQRServlet.class);
	
	/**
	 * Injected through the constructor. Used for user lookup, duplicate checks, e-mail lookup and
	 * reading and saving the two-step settings.
	 */
	private BelvoLixIDDataAccessor dataAccessor;
	public BelvoLixIDQRServlet(BelvoLixIDDataAccessor dataAccessor)
	{
		this.dataAccessor = dataAccessor;
	}
	
	/**
	 * provides the JSON
	 */
	protected void doPost(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp) throws IOException
	{
		// Shared result object: whichever branch runs writes its keys here. It is serialized once
		// at the end, even if a JSONException cut a branch short.
		JSONObject answerJSONObject = new JSONObject();
		
		// checkRestore wins if both check parameters are sent, and only the presence of a
		// parameter matters, not its value. Any other request is treated as a create request.
		if(httpServletReq.getParameter("checkRestore") != null)
		{
			try
			{
				checkRestore(httpServletReq, httpServletResp, answerJSONObject);
			}
			catch (JSONException e1)
			{				
				logger.debug("JSONException on QRServlet");
			}
		}
		else if(httpServletReq.getParameter("checkCreate") != null)
		{
			try
			{
				checkCreate(httpServletReq, httpServletResp, answerJSONObject);
			}
			catch (JSONException e1)
			{				
				logger.debug("JSONException on QRServlet");
			}	
		}
		else
		{
			try 
			{
				// Only the create path adds "success". The two check paths leave their outcome in
				// "restored"/"created" or "errormsg", and their boolean results are not read here.
				if(createID(httpServletReq, httpServletResp, answerJSONObject))
				{
					answerJSONObject.put("success", Boolean.TRUE);
				}
				else
				{
					answerJSONObject.put("success", Boolean.FALSE);
				}
			} catch (JSONException e) 
			{
				logger.debug("JSONException on QRServlet");
			}
		}
		// Reached on every path, so the client always gets a JSON object, possibly empty.
		httpServletResp.setContentType("application/json");
		httpServletResp.getWriter().write(answerJSONObject.toString());
	}
	
	/**
	 * Returns true whenever the remote query answered, whether or not the ID is restored, and
	 * false only after an errormsg was set. A REST failure and any other exception map to
	 * different message keys.
	 */
	private boolean checkRestore(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp, JSONObject answerJSONObject) throws JSONException
	{
		try
		{
			String BelvoLixIDToTest = httpServletReq.getParameter("idToRestore");
			BelvoLixIDRESTDevicesResponse devicesResponse = BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID(BelvoLixIDToTest);

			// An ID counts as restored once at least one device is registered for it: a count of 1
			// gives restored=true, and 0 gives false.
			boolean restored = devicesResponse.getDeviceCount() != 0;
			
			if(restored)
			{
				answerJSONObject.put("restored", true);
				return true;
			}
			else
			{
				answerJSONObject.put("restored", false);
				return true;
			}
		} 
		catch (BelvoLixIDRESTException e)
		{
			answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user"));			
		} 
		catch (Exception e)
		{
			answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));			
		}
		return false;
	}
	
	/**
	 * Same contract as checkRestore, but asks the server whether the ID exists. Reads the ID from
	 * the same idToRestore parameter.
	 */
	private boolean checkCreate(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp, JSONObject answerJSONObject) throws JSONException
	{
		try
		{
			String BelvoLixIDToTest = httpServletReq.getParameter("idToRestore");
			boolean created = BelvoLixIDServerRESTConnector.checkBelvoLixID(BelvoLixIDToTest);

			if(created)
			{
				answerJSONObject.put("created", true);
			}
			else
			{
				answerJSONObject.put("created", false);
			}
			return true;
		} 
		catch (BelvoLixIDRESTException e)
		{
			answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user"));
			return false;
		} 
		catch (Exception e)
		{
			answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
			return false;
		}
	}
	
	/**
	 * Returns true only when a QR code was obtained and two-step authentication was saved for the
	 * user. Every false return except a missing QR code also sets an errormsg. The caller turns
	 * the result into the success flag.
	 */
	private boolean createID(final HttpServletRequest httpServletReq, final HttpServletResponse httpServletResp, JSONObject answerJSONObject) throws JSONException
	{		
		String _wishID;
		// A missing wishID and an empty one both end in the same noidentered message below.
		if(httpServletReq.getParameter("wishID") != null)
		{
			if (!httpServletReq.getParameter("wishID").equals(""))
			{	
				_wishID = httpServletReq.getParameter("wishID");
				// If either value cannot be derived from the request, both are replaced from the
				// logged-in user, so the key and the user always refer to the same account.
				String userKey = BelvoLixIDAuthenticationUtil.getUserKeyFromRequest(httpServletReq);
				User user = BelvoLixIDAuthenticationUtil.getUserFromRequest(httpServletReq, dataAccessor);

				
				if(userKey == null || user == null)
				{
					user = dataAccessor.getUserCurrentlyLoggedIn();
					userKey = dataAccessor.getUserKeyForUsername(user.getName());								
				}
				
				///
				/// check for admin/admintest
				///
				if (_wishID.toLowerCase().equals("admin") || _wishID.toLowerCase().equals("admintest"))
				{
					// Reserved names are compared in lower case, so "Admin" or "ADMINTEST" is
					// rejected too. The rejection uses the duplicate message followed by the
					// wished ID.
					answerJSONObject.put("errormsg",
							BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.duplicate2") + " "
									+ _wishID);
					return false;
				}
				else
				{
					///
					/// now check if id uses illegal characters
					///
					if(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(_wishID))
					{	
						answerJSONObject.put("errormsg",
								BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.illegalcharacters2") + " "
										+ _wishID);
						return false;
					}
					else
					{
						///
						/// then check for DUPLICATES
						///
						try
						{
							// Only the first element of the result is read, as a Boolean; true
							// means the ID is already taken locally. Any exception during the
							// check is reported as a sync error.
							Object []result = dataAccessor.checkDuplicates(_wishID);
							if((Boolean)result[0]) 
							{
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.action.duplicate2") + " "
												+ _wishID);
								
								return false;
							}
						} 
						catch (Exception e)
						{
							answerJSONObject.put("errormsg",
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
							
							return false;
						}	
						
						
						///
						/// finally check if BelvoLix ID already exists 
						///
						boolean exist = false;
						try
						{
							// The remote existence check runs only after every local check passed,
							// so rejected names never reach the server.
							exist = BelvoLixIDServerRESTConnector.checkBelvoLixID(_wishID);
						}
						catch (BelvoLixIDRESTException e)
						{
							answerJSONObject.put("errormsg",
									BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user"));
							logger.error("BelvoLixIDRESTException on createID: " + e.getMessage());
							return false;
						}
						if(exist)
						{
							answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.tutorial.first.admin.id.exists") + " "
									+ _wishID);
							return false;
						}
						
						
						// The restore flow runs when restore is enabled and the request carries no
						// tutorial parameter. Otherwise the QR-code-only flow below runs.
						if (BelvoLixIDCommonStaticAccessor.getUseRestore() && httpServletReq.getParameter("tutorial") == null)
						{
							// we want restore ability
							String qrCode;
							String qrUrl;
							String email;
							BelvoLixIDRESTCreateBelvoLixIDResponse createBelvoLixIDResponse = null;
							
							try
							{
								// The e-mail stored for the user is sent with the creation
								// request. A lookup failure aborts before anything is created
								// remotely.
								email = dataAccessor.getEmailForUserKey(userKey, user.getDirectoryId());
							}
							catch (UserNotFoundException e)
							{
								// All four lookup failures are handled alike: the exception and
								// its stack trace are logged, and a sync error goes to the client.
								logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
								logger.error(e.getMessage(), e);
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
								return false;
							}
							catch (ApplicationNotFoundException e)
							{
								logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
								logger.error(e.getMessage(), e);
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
								return false;
							}
							catch (OperationFailedException e)
							{
								logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
								logger.error(e.getMessage(), e);
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
								return false;
							}
							catch (DirectoryNotFoundException e)
							{
								logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
								logger.error(e.getMessage(), e);
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
								return false;
							}
							
							try
							{
								// Creates the ID on the server, which returns a base64 QR code and
								// a restore URL.
								createBelvoLixIDResponse = BelvoLixIDServerRESTConnector.createBelvoLixID(_wishID, email);
								
								qrCode = createBelvoLixIDResponse.getQrCodeBase64();
								qrUrl = createBelvoLixIDResponse.getRestoreUrl();
							}
							catch (BelvoLixIDRESTException e)
							{
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user"));
								logger.error("BelvoLixIDRESTException on createID: " + e.getMessage());
								return false;
							}
							
							// Only the QR code is required here; the restore URL is passed on as
							// returned. A null QR code returns false without an errormsg, so the
							// client sees only success=false.
							if (qrCode != null)
							{		
								// activate two-step authentication for the user
								try
								{
									// Reads, changes and saves the user's two-step settings in
									// their directory. This happens only after the server returned
									// a QR code, so a failed creation leaves two-step off.
									BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
									activatedSettings.setTwoStepActive(true);
									dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
								}
								catch (OperationFailedException e)
								{
									// Each failure type is logged with its stack trace and
									// answered with the same sync message. The final catch covers
									// any other exception.
									logger.error("OperationFailedException on createID with Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (ApplicationPermissionException e)
								{
									logger.error("ApplicationPermissionException on createID with Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (InvalidAuthenticationException e)
								{
									logger.error("InvalidAuthenticationException on createID with Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (DirectoryPermissionException e)
								{
									logger.error("DirectoryPermissionException on createID with Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (Exception e)
								{
									logger.error(e.toString() + " on createID with Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								
								// The client receives the QR image data, the ID, the restore URL
								// and the e-mail the ID was registered with. created is false in
								// this flow and true in the QR-only flow.
								answerJSONObject.put("qrCode", qrCode);
								answerJSONObject.put("id", _wishID);
								answerJSONObject.put("url", qrUrl);
								answerJSONObject.put("created", false);		
								answerJSONObject.put("mail", email);
								return true;
							}
							else
							{
								// qrCode is null -> error
								return false;
							}
						}
						else
						{
							String qrCode;
							String qrUrl;
							BelvoLixIDRESTCreateQRCodeResponse createQRCodeResponse = null;
							
							try
							{
								// Requests a QR code and a creation URL for the wished ID, without
								// sending an e-mail address.
								createQRCodeResponse = BelvoLixIDServerRESTConnector.getCreateBelvoLixIDQrCode(_wishID);
								qrCode = createQRCodeResponse.getQrCodeBase64();
								qrUrl = createQRCodeResponse.getCreateUrl();
							}
							catch (BelvoLixIDRESTException e)
							{
								answerJSONObject.put("errormsg",
										BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.rest.normal.user"));
								logger.error("BelvoLixIDRESTException on createID: " + e.getMessage());
								return false;
							}
							
							// Both the QR code and the URL must be present; otherwise false is
							// returned without an errormsg.
							if (qrCode != null && qrUrl != null)
							{
								try
								{
									// Same settings update as in the restore flow, done only once
									// both values came back.
									BelvoLixID2FAActivatedSettings activatedSettings = dataAccessor.get2FAActivatedSettingsFromUserKey(userKey, user.getDirectoryId());
									activatedSettings.setTwoStepActive(true);
									dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
								}
								catch (OperationFailedException e)
								{
									logger.error("OperationFailedException on createID without Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (ApplicationPermissionException e)
								{
									logger.error("ApplicationPermissionException on createID without Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (InvalidAuthenticationException e)
								{
									logger.error("InvalidAuthenticationException on createID without Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (DirectoryPermissionException e)
								{
									logger.error("DirectoryPermissionException on createID without Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}
								catch (Exception e)
								{
									logger.error(e.toString() + " on createID without Restore: " + e.getMessage());
									logger.error(e.getMessage(), e);
									answerJSONObject.put("errormsg",
											BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.synch.normal.user "));
									return false;
								}

								answerJSONObject.put("qrCode", qrCode);
								answerJSONObject.put("url", qrUrl);
								answerJSONObject.put("id", _wishID);
								answerJSONObject.put("created", true);
								return true;
							}
							else
							{
								return false;
							}
						}
					}
				}
			} 
			else
			{
				// Empty-string case. The outer else gives a missing parameter the same message.
				answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.noidentered"));
				return false;
			}
		}
		else
		{
			answerJSONObject.put("errormsg", BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.messages.error.noidentered"));
			return false;
		}
	}
}
