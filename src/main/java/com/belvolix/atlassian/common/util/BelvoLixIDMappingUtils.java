package com.belvolix.atlassian.common.util;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a util class for String operations
 */
public class BelvoLixIDMappingUtils {

	private static Pattern	commaPattern	= Pattern.compile(",");

	private static char		glueChar		= ',';

	/**
	 * Gets the BelvoLix ID string from the array of BelvoLix IDs
	 * 
	 * @param belvoLixIdArray
	 *            the array of BelvoLix IDs
	 * @return the BelvoLix ID string, otherwise, an empty string
	 */
	public static String getBelvoLixIdString(String[] belvoLixIdArray) {
		StringBuilder sb = new StringBuilder();
		if (belvoLixIdArray != null) {
			// A comma goes only between elements, so {"a","b"} gives "a,b". An empty or null array
			// gives "".
			for (int i = 0; i < belvoLixIdArray.length; i++) {
				sb.append(belvoLixIdArray[i]);
				if (i < belvoLixIdArray.length - 1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the array of the BelvoLix IDs that are written in the BelvoLix ID
	 * database fields. If there are any duplicates in the BelvoLix IDs, the
	 * duplicates are filtered.
	 * 
	 * @param belvoLixIdsStr
	 *            the string of BelvoLix IDs that are separated by comma
	 * @return String array of the BelvoLix IDs, otherwise, an empty string array
	 */
	public static String[] getArrayOfBelvoLixIds(String belvoLixIdsStr) {
		return getArrayOfBelvoLixIds(belvoLixIdsStr, true);
	}

	/**
	 * Gets the array of the BelvoLix IDs that are written in the BelvoLix ID
	 * database fields. The BelvoLix IDs are trimmed and lower-cased. If
	 * filterDuplicates is set, duplicates and empty entries are filtered.
	 *
	 * @param belvoLixIdsStr
	 *            the string of BelvoLix IDs that are separated by comma
	 * @param filterDuplicates
	 *            true for filtering the duplicates
	 * @return String array of the BelvoLix IDs, otherwise, an empty string array
	 */
	public static String[] getArrayOfBelvoLixIds(String belvoLixIdsStr, boolean filterDuplicates) {
		// A null or empty string, and the marker "BELVOLIX_NULL" in any letter case, all yield an
		// empty array rather than a one-element array.
		if (belvoLixIdsStr == null || belvoLixIdsStr.length() < 1 || belvoLixIdsStr.equalsIgnoreCase("BELVOLIX_NULL")) {
			return new String[] {};
		} else {
			// Leading and trailing commas are stripped before splitting, so ",a,b," gives two
			// entries rather than empty ones at the ends. Commas in the middle, as in "a,,b",
			// still give an empty entry, which only the duplicate filter removes.
			belvoLixIdsStr = trim(belvoLixIdsStr.trim(), glueChar).trim();
			final String[] belvoLixIds = commaPattern.split(belvoLixIdsStr);
			for (int i = 0; i < belvoLixIds.length; i++) {
				// Every ID is trimmed and lower-cased, so " Alice " and "alice" count as the same
				// ID when duplicates are filtered.
				belvoLixIds[i] = belvoLixIds[i].trim().toLowerCase();
			}

			if (filterDuplicates) {
				// A LinkedHashSet keeps the first occurrence of each ID in input order, so "b,a,b"
				// gives ["b","a"].
				LinkedHashSet<String> filteredBelvoLixIds = new LinkedHashSet<String>();
				for (int i = 0; i < belvoLixIds.length; i++) {
					if (belvoLixIds[i] != null && belvoLixIds[i].length() > 0) {
						filteredBelvoLixIds.add(belvoLixIds[i]);
					}
				}
				return filteredBelvoLixIds.toArray(new String[filteredBelvoLixIds.size()]);
			}

			// When duplicates are not filtered, empty entries from inner commas stay in the
			// result, and so do repeated IDs.
			return belvoLixIds;
		}
	}

	/**
	 * Parses the user key from the mapping key. This mapping key is a
	 * combination of the ApplicationUser key and the directory id that the
	 * ApplicationUser belongs to it. This has been defined in the following
	 * approach: [user Key]:[directory id] In order to parse the user key, we
	 * just need to pick up string before ":" char, i.e, the divider char.
	 * Furthermore, the user key contains blank spaces which are escaped as
	 * "___" in the mapping key. They are un-escaped back here.
	 *
	 * @param mappingKey
	 *            the mapping key that is combination of the user key and
	 *            directory id in format [user Key]:[directory id]
	 * @return the user key if the pattern is applied in the specified format,
	 *         otherwise, an exception will be thrown.
	 */
	public static String getUserKeyFromMappingKey(String mappingKey) {
		// If there is no ":", the index is -1 and substring throws. With several colons, the first
		// one splits the key, so "a:b:7" gives the user key "a".
		int dividerIndex = mappingKey.indexOf(":");
		// looking for ":" character in the String
		return mappingKey.substring(0, dividerIndex).replace("___", " ");
		// un-escaping the user key
	}

	/**
	 * Parses the directory id from the mapping key. This mapping key is a
	 * combination of the ApplicationUser key and the directory id that the
	 * ApplicationUser belongs to it. This has been defined in the following
	 * approach: [user Key]:[directory id] In order to parse the directory id,
	 * we just need to pick up string after ":" char which is the divider char.
	 *
	 * @param mappingKey
	 *            the mapping key that is combination of the user key and
	 *            directory id in format [user Key]:[directory id]
	 * @return the directory id if the pattern is applied in the specified
	 *         format, otherwise, an exception will be thrown.
	 */
	public static long getDirIDFromMappingKey(String mappingKey) {
		// The first ":" splits the key, so "u:12" gives 12. With no colon the whole key is parsed,
		// and a key that is not numeric throws NumberFormatException.
		int dividerIndex = mappingKey.indexOf(":");
		// looking for ":" character in the String
		return Long.parseLong(mappingKey.substring(dividerIndex + 1));
		// analyze the directory id part and turn it into a long
	}

	/**
	 * Parses the group name from the group mapping key. This mapping key is a
	 * combination of the group name and the directory id that the group
	 * belongs to. This has been defined in the following approach:
	 * [group Name];[directory id] In order to parse the group name, we just
	 * need to pick up string before ";" char which is the divider char. The
	 * group name is lower-cased and its blank spaces, which are escaped as
	 * "___" in the mapping key, are un-escaped back.
	 *
	 * @param mappingKey
	 *            the mapping key that is combination of the group name and
	 *            directory id in format [group Name];[directory id]
	 * @return the group name if the pattern is applied in the specified
	 *         format, otherwise, an exception will be thrown.
	 */
	public static String getGroupNameFromGroupMappingKey(String mappingKey) {
		// The group name is lower-cased here even if the key holds upper case. This matches
		// fixGroupListForDirIDAndEscape, which lower-cases names when it builds keys. If there is
		// no ";", substring throws.
		int dividerIndex = mappingKey.indexOf(";");
		// looking for ";" character in the String
		return mappingKey.substring(0, dividerIndex).toLowerCase().replace("___", " ");
		// un-escaping the group Name
	}

	/**
	 * Parses the directory id from the group mapping key. This mapping key is a
	 * combination of the group name and directory id that the group belongs to
	 * it. This has been defined in the following approach: [group
	 * Name];[directory id] In order to parse the directory id, we just need to
	 * pick up string after ";" char which is the divider char.
	 *
	 * @param mappingKey
	 *            the mapping key that is combination of the group name and
	 *            directory id in format [group Name];[directory id]
	 * @return the directory id if the pattern is applied in the specified
	 *         format, otherwise, an exception will be thrown.
	 */
	public static long getDirIDFromGroupMappingKey(String mappingKey) {
		// The first ";" splits the key, so "dev___team;3" gives 3. A group name that itself
		// contains ";" makes this parse fail.
		int dividerIndex = mappingKey.indexOf(";");
		// looking for ";" character in the String
		return Long.parseLong(mappingKey.substring(dividerIndex + 1));
		// analyze the directory id part and turn it into a long
	}

	/**
	 * Trims the spaces from the passed string
	 * 
	 * @param stringToBeTrimmed
	 *            the string that needs to be trimmed
	 * @return a trimmed copy of the passed string
	 */
	public static String trim(String stringToBeTrimmed) {
		return BelvoLixIDMappingUtils.trim(stringToBeTrimmed, ' ', true);
	}

	/**
	 * Trims the passed charater from the passed string
	 * 
	 * @param stringToBeTrimmed
	 *            the string that needs to be trimmed
	 * @param characterToBeTrimmed
	 *            the char that needs to be erased if exist
	 * @return a trimmed copy of the passed string
	 */
	public static String trim(String stringToBeTrimmed, char characterToBeTrimmed) {
		return BelvoLixIDMappingUtils.trim(stringToBeTrimmed, characterToBeTrimmed, true);
	}

	/**
	 * Trims the passed charater from the passed string. If the character is a
	 * blank and allWhiteSpace is set, all leading and trailing whitespace is
	 * trimmed as by String.trim(); otherwise only the passed character is
	 * trimmed.
	 * 
	 * @param stringToBeTrimmed
	 *            the string that needs to be trimmed
	 * @param characterToBeTrimmed
	 *            the char that needs to be erased if exist
	 * @param allWhiteSpace
	 *            if false, only blanks and no other whitespace are trimmed
	 *            for a blank character.
	 *            
	 * @return a trimmed copy of the passed string
	 */
	public static String trim(String stringToBeTrimmed, char characterToBeTrimmed, boolean allWhiteSpace) {
		if (stringToBeTrimmed == null || stringToBeTrimmed.length() < 1)
			return stringToBeTrimmed;

		// Only a blank with allWhiteSpace set uses String.trim(), which also removes tabs,
		// newlines and other control characters. Any other character is stripped only where it
		// matches exactly.
		if(characterToBeTrimmed == ' ' && allWhiteSpace){
			return stringToBeTrimmed.trim();
		}

		final int length = stringToBeTrimmed.length();
		int beginning = 0;
		int ending = length;

		while (beginning < ending) {
			if (stringToBeTrimmed.charAt(beginning) == characterToBeTrimmed)
				beginning++;
			else {
				break;
			}
		}
		// Both loops stop at beginning == ending, so a string made only of the trimmed character
		// becomes "". For example ",,," becomes "".
		while (beginning < ending) {
			if (stringToBeTrimmed.charAt(ending - 1) == characterToBeTrimmed)
				ending--;
			else
				break;
		}
		// If nothing was trimmed, the same instance is returned instead of a substring.
		return ((beginning <= 0) && (ending >= length)) ? stringToBeTrimmed
				: stringToBeTrimmed.substring(beginning, ending);
	}

	/**
	 * Returns a string representation of the contents of the specified array.
	 * <p>
	 * The string representation consists of the array's elements, enclosed in square
	 * brackets ("[]"), without separators between them. Elements are converted to strings
	 * as by String.valueOf(Object). Returns "null" if the array is null.
	 * 
	 * @param objects
	 *            the array with the elements that needs to be converted to a String
	 * @return the string representation of the array elements.
	 */

	public static String arrayToString(Object[] objects) {
		if (objects == null) {
			return "null";
		}

		int length = objects.length;
		if (length == 0) {
			return "[]";
		}

		StringBuilder sb = new StringBuilder();
		sb.append('[');
		// No separator is added between elements, so {"a","b"} gives "[ab]", not "[a, b]".
		for (int i = 0; i < length; i++) {
			sb.append(String.valueOf(objects[i]));
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns a string representation of the contents of the specified map.
	 * <p>
	 * The string representation consists of a list of the mapping's elements, enclosed in curly
	 * brackets ("{}"). Adjacent elements are separated by ", " (a comma followed by a
	 * space). Values of keys that look like passwords are masked.
	 * 
	 * @param map
	 *            the given map
	 * @return the string representation of the map elements.
	 */
	public static String toString(Map map) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			String key = String.valueOf(pairs.getKey());
			// Keys containing "pass", such as "password" or "passcode", or keys equal to "pw",
			// have their values masked. The match is case-sensitive, so "PASSWORD" is printed in
			// clear.
			if (key.contains("pass") || key.equals("pw")) {
				sb.append(key).append("=").append("***");
			} else {
				// String arrays, such as servlet parameter maps contain, are expanded into their
				// elements instead of being printed as the array identity.
				if (pairs.getValue() instanceof String[]) {
					sb.append(key).append("=").append(Arrays.toString((String[]) pairs.getValue()));
				} else {
					sb.append(key).append("=").append(String.valueOf(pairs.getValue()));
				}
			}
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Returns a string representation of the headers of the HttpServletRequest object.
	 * <p>
	 * The string representation consists of a list of the request's headers in format {name=value, name=value, ...}
	 * 
	 * @param httpServletReq
	 *            the given HttpServletRequest
	 * @return string representation of the request headers
	 */
	public static String headerToString(HttpServletRequest httpServletReq) {
		if (httpServletReq == null) {
			return "header is null";
		}
		Enumeration<String> headerNames = httpServletReq.getHeaderNames();

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		while (headerNames.hasMoreElements()) {
			String headerFieldName = headerNames.nextElement();
			// Only the first value of each header is shown, as getHeader returns. All header
			// values, including cookies and authorization, are printed without masking.
			sb.append(headerFieldName).append("=").append(httpServletReq.getHeader(headerFieldName));
			if (headerNames.hasMoreElements()) {
				sb.append(", ");
			}
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * This method creates a <String,String> HashMap out of the given query string.
	 * 
	 * @param query
	 *            query string that has to be converted to a map.
	 * @param decodeValue
	 *            define if the value is a URI-encoded.
	 * @return a HashMap<String, Object> that contains key value pairs.
	 */
	public static HashMap<String, Object> createQueryMap(String query, boolean decodeValue) {
		HashMap<String, Object> queryMap = new HashMap<String, Object>();
		// A null query throws. A later duplicate key overwrites an earlier one.
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			// A pair without "=" (a flag, or the empty query) gets an empty value.
			if (!pair.contains("=")) {
				pair += "=";
			}
			final int idx = pair.indexOf("=");
			try {
				// Keys are always URL-decoded. Only the value decoding depends on decodeValue.
				String key = URLDecoder.decode(pair.substring(0, idx), "utf-8");
				String value;
				if (decodeValue) {
					value = URLDecoder.decode(pair.substring(idx + 1), "utf-8");
				} else {
					value = pair.substring(idx + 1);
				}
				queryMap.put(key, value);
			} catch (UnsupportedEncodingException e) {
				// nothing to do.
			}
		}
		return queryMap;
	}

	/**
	 * Fixes the group list by adding the directory id of the group to it.
	 *
	 * @param groups
	 *            given group list that has to be fixed
	 * @param dirid
	 *            the directory id that has to be appended to all the groups in
	 *            the given group list
	 * @return fixed group list
	 */
	public static List<String> fixGroupListForDirIDAndEscape(List<String> groups, long dirid) {
		List<String> groupNamesFixed = new ArrayList<String>();
		for (String groupName : groups) {
			// This builds the group mapping key "[name];[dirid]". Blanks are escaped as "___" and
			// the name is lower-cased, so "Dev Team" in directory 3 becomes "dev___team;3".
			// getGroupNameFromGroupMappingKey reverses this.
			groupNamesFixed.add(groupName.toLowerCase().replace(" ", "___") + ";" + dirid);
		}
		return groupNamesFixed;
	}

	/**
	 * Converts a byte array to a string.
	 *
	 * @param encryptedBytesArray
	 *            array of bytes with encrypted pin account password.
	 * @return the bytes, each followed by a ";". eg: -81;0;63;-53;51; ...
	 */
	public static String arrayToString(byte[] encryptedBytesArray) {
		String result = "";

		for (byte b : encryptedBytesArray) {
			// Every byte is followed by ";", including the last one, so {-81,0} gives "-81;0;".
			result += b + ";";
		}

		return result;
	}

	/**
	 * Converts the string byte representation to a byte array.
	 *
	 * @param pinAccountPassword
	 *            string with the byte representation of the encrypted pin account password.
	 *            byte separated with a ";". eg: "-81;0;63;-53;51; ..."
	 * @return byte array of the given string 
	 */
	public static byte[] stringToByteArray(String pinAccountPassword) {
		// String.split drops trailing empty strings, so the trailing ";" from arrayToString adds
		// no extra element. Any non-numeric or out-of-range part throws NumberFormatException.
		String[] given = pinAccountPassword.split(";");
		byte[] result = new byte[given.length];

		for (int i = 0; i < given.length; i++) {
			result[i] = Byte.valueOf(given[i]);
		}

		return result;
	}

	/**
	 * Gets the short form of enabled/allowed 2FA methods.
	 * 
	 * @param setting
	 *            stores the settings info that include the different allowed methods.
	 *            
	 * @return the message that holds informations. e.g. (2 Of 3 Methods)
	 */
	public static String getShortFormOf2FAMethods(BelvoLixID2FASettings setting) {
		int enabledMethods = 0;
		int allowedMethods = 0;
		// A method is counted as enabled only when it is enabled globally, and as allowed only
		// when it is also allowed in this setting. Three enabled methods with two allowed give "(2
		// of 3 methods)".
		if (BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()) {
			enabledMethods++;
			if (setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}

		}
		if (BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()) {
			enabledMethods++;
			if (setting.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		if (BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()) {
			enabledMethods++;
			if (setting.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}

		}
		if (BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()) {
			enabledMethods++;
			if (setting.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		if (BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) {
			enabledMethods++;
			if (setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) {
				allowedMethods++;
			}
		}
		return "(" + allowedMethods + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.twofa.of") + " "
				+ enabledMethods + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.twofa.methods") + ")";
	}

}
