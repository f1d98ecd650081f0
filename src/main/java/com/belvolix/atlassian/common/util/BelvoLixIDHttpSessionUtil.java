/*
 * Wraps HttpSession attribute access so that every name is stored with the "secsignid." prefix,
 * which keeps these attributes apart from others in the same session. The user mapping key and
 * user name methods are typed shortcuts over the same get and set pair, so all values written here
 * are read back under the same prefixed names.
 */
package com.belvolix.atlassian.common.util;

import javax.servlet.http.HttpSession;

public class BelvoLixIDHttpSessionUtil {
    private static final String SESSION_ATTRIBUTE_NAME_PREFIX = "secsignid.";
    
    private static final String USER_MAPPING_KEY_KEY = "user.mappingkey";
    private static final String USERNAME_KEY = "user.name";
    
    /**
     * Returns null when nothing is stored under the prefixed name, as HttpSession.getAttribute
     * does.
     */
    public static Object getAttribute(HttpSession session, String name) {
        return session.getAttribute(SESSION_ATTRIBUTE_NAME_PREFIX + name);
    }
    
    public static void setAttribute(HttpSession session, String name, Object value) {
        session.setAttribute(SESSION_ATTRIBUTE_NAME_PREFIX + name, value);
    }

    /**
     * With no names given the loop does nothing; each name gets the prefix, just as in
     * setAttribute.
     */
    public static void removeAttribute(HttpSession session, String... names) {
        for (String name : names) {
            session.removeAttribute(SESSION_ATTRIBUTE_NAME_PREFIX + name);
        }
    }
    
    /**
     * The cast throws ClassCastException if a value other than a String was stored under this
     * name.
     */
    public static String getUserMappingKey(HttpSession session) {
        return (String) getAttribute(session, USER_MAPPING_KEY_KEY);
    }
    
    public static void setUserMappingKey(HttpSession session, String userMappingKey) {
        setAttribute(session, USER_MAPPING_KEY_KEY, userMappingKey);
    }
    
    public static String getUserName(HttpSession session) {
        return (String) getAttribute(session, USERNAME_KEY);
    }
    
    public static void setUsername(HttpSession session, String username) {
        setAttribute(session, USERNAME_KEY, username);
    }
}
