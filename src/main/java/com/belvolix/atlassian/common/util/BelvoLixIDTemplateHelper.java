package com.belvolix.atlassian.common.util;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that implements common functionalities for the templates. 
 *
 */
public class BelvoLixIDTemplateHelper {

	/**
	 * Get the groupname from the group mapping key
	 * @param groupMappingKey the group mapping key [groupname;dirid]
	 * 
	 * @return the group name
	 */
	public String getUnescapedGroupnameFromMappingKey(String groupMappingKey) {
		return BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
	}

	/**
	 * Returns whether the BelvoLixID Check is activated.
	 *
	 * @param activatedSettings
	 * @param setting
	 *
	 * @return true if the BelvoLixIDCheck is activated
	 */
	public boolean isBelvoLixIDActivated(BelvoLixID2FAActivatedSettings activatedSettings, BelvoLixID2FASettings setting) {
		if(!activatedSettings.isTwoStepActive())
			return false;

		// The BelvoLix ID check counts as activated when two-step is active and either two-step or
		// passwordless is allowed. Passwordless has no active flag of its own.
		if(setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed) || setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			return true;
		else
			return false;
	}

	/**
	 * Returns wheter any 2FA method is activated and allowed.
	 * This includes: WebAuthn, E-Mail, TOTP and the BelvoLix ID
	 *
	 * @param activatedSettings
	 * @param setting
	 *
	 * @return true if a 2FA Metod is activated and allowed
	 */
	public boolean is2FAActivated(BelvoLixID2FAActivatedSettings activatedSettings, BelvoLixID2FASettings setting) {

		// A method counts only if the user has activated it and the settings allow it. The checks
		// are independent, so their order does not change the result.
		if(activatedSettings.isFidoActive() && setting.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			return true;
		if(activatedSettings.isMailOtpActive() && setting.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			return true;
		if(activatedSettings.isTotpActive() && setting.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			return true;
		if(activatedSettings.isTwoStepActive() && (setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed) || setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)))
			return true;

		return false;

	}

	/**
	 * Gets the list of activated methods
	 *
	 * @param activatedSettings
	 * @param setting
	 *
	 * @return list of the activated methods
	 */
	public List<String> getActivatedMethods(BelvoLixID2FAActivatedSettings activatedSettings, BelvoLixID2FASettings setting) {
		List<String> result = new ArrayList<>();

		// The order of entries in the list is FIDO, mail OTP, TOTP, then two-step, and each label
		// is resolved through i18n.
		if(activatedSettings.isFidoActive() && setting.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.fido.name.short.kind"));
		if(activatedSettings.isMailOtpActive() && setting.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.mailotp.name.short.kind"));
		if(activatedSettings.isTotpActive() && setting.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.totp.name.short.kind"));
		if(activatedSettings.isTwoStepActive() && (setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed) || setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.twoStepAuth.name.short.kind"));

		return result;
	}

	/**
	 * Gets the list of not activated methods. WebAuthn is listed whenever it is allowed.
	 *
	 * @param activatedSettings
	 * @param setting
	 *
	 * @return list of the not activated methods
	 */
	public List<String> getNotActivatedMethods(BelvoLixID2FAActivatedSettings activatedSettings, BelvoLixID2FASettings setting) {
		List<String> result = new ArrayList<>();

		// Unlike the other methods, FIDO is not tested against its active flag. It is listed
		// whenever it is allowed, even if it is already activated.
		if(setting.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.fido.name.short.kind"));
		if(!activatedSettings.isMailOtpActive() && setting.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.mailotp.name.short.kind"));
		if(!activatedSettings.isTotpActive() && setting.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.totp.name.short.kind"));
		if(!activatedSettings.isTwoStepActive() && (setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed) || setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)))
			result.add(BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.twoStepAuth.name.short.kind"));

		return result;
	}

	public boolean is2FAAllowed(BelvoLixID2FASettings setting) {
		// 2FA is reported as allowed only when password-only login is not allowed.
		return !setting.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
	}

	/**
	 * This method returns the link of the directory-specific URL of the group of BelvoLix IDs.
	 *
	 * @param groupMappingKey
	 *            the groupMappingKey
	 * @return the group link
	 */
	public String getGroupLink(String groupMappingKey) {
		String groupName = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
		// Both parts come from the same key in the form "[name];[dirid]". The name is already
		// lower-cased and its "___" sequences are turned back into blanks.
		long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);

		return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getGroupLink(groupName, dirid);
	}

	/**
	 * This method returns the link of the directory-specific URL of the group of BelvoLix IDs that
	 * supports adding BelvoLix IDs.
	 *
	 * @param groupMappingKey
	 *            the groupMappingKey
	 * @return the group link
	 */
	public String getGroupLinkToAdd(String groupMappingKey) {
		String groupName = BelvoLixIDMappingUtils.getGroupNameFromGroupMappingKey(groupMappingKey);
		long dirid = BelvoLixIDMappingUtils.getDirIDFromGroupMappingKey(groupMappingKey);
		return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getGroupLinkToAdd(groupName, dirid);
	}
	
	/**
	 * Gets the short form of enabled/allowed 2FA methods.
	 * 
	 * @param setting
	 *            stores the settings info that include the different allowed methods.
	 *            
	 * @return the message that holds informations. e.g. (2 Of 3 Methods)
	 */
	public String getShortFormOf2FAMethods(BelvoLixID2FASettings setting) {
		int enabledMethods = 0;
		int allowedMethods = 0;
		// This counts the same way as BelvoLixIDMappingUtils.getShortFormOf2FAMethods, so the two
		// methods must be changed together.
		if(BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()) {
			enabledMethods++;
			if(setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		if(BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()) {
			enabledMethods++;
			if(setting.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		if(BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()) {
			enabledMethods++;
			if(setting.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		if(BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()) {
			enabledMethods++;
			if(setting.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		if(BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) {
			enabledMethods++;
			if(setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		return "(" + allowedMethods + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.twofa.of") + " " + enabledMethods + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.twofa.methods") + ")";
	}
	
	/**
	 * Gets the BelvoLixIDs for the given username in the given directory.
	 * 
	 * @param username
	 * 			the given Username
	 * @param dirID
	 * 			the available Directory ID
	 * 
	 * @return the string of the BelvoLixIDs, or an empty string on error
	 */
	public String getBelvoLixIDforUsername(String username, long dirID) {
		System.out.println("Test");
		// Any failure, whether in the user lookup or in the ID lookup, results in "" rather than
		// an exception.
		try {
			return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getBelvoLixIdStringForApplicationUserKey(BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getUserKeyForUsername(username), dirID);
		}catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Encodes a given group name, so it can be used by the templates.
	 * 
	 * @param groupName
	 * 			name of the group, that has to be escaped
	 * 
	 * @return encoded group name
	 */
	public String escapeGroupName(String groupName) {
		try {
			String escaped = URLEncoder.encode(groupName, StandardCharsets.UTF_8.toString());
			// Because "+" and "%" are replaced by word markers, the result contains only letters,
			// digits, "_", "-", "." and "*". A name that already contains "_add_" or "_percent_"
			// does not survive unescapeGroupName unchanged.
			escaped = escaped.replace("+", "_add_");
			return escaped.replace("%", "_percent_");
		} catch(UnsupportedEncodingException e) {
			return groupName;
		}
	}
	
	
	/**
	 * Decodes an escaped group name.
	 * 
	 * @param groupName
	 * 			name of the group, that had to be escaped and has to be unescaped
	 * 
	 * @return unescaped group name
	 */
	public String unescapeGroupName(String groupName) {
		try {
			// The replacements run in the reverse order of escapeGroupName, and then the string is
			// URL-decoded. Malformed "%" sequences make URLDecoder throw IllegalArgumentException,
			// which is not caught here.
			String escaped = groupName.replace("_percent_", "%");
			escaped = escaped.replace("_add_", "+");
			return URLDecoder.decode(escaped, StandardCharsets.UTF_8.toString());
		} catch(UnsupportedEncodingException e) {
			return groupName;
		}
	}

}
