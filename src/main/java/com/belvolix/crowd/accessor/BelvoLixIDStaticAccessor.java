/*
 * Holds container-supplied Crowd, SAL and plugin services in static fields so that code without
 * injection can reach them through static getters. The container builds the component, and its
 * constructor copies each service into the matching static field; until then every getter returns
 * null. Two derived lookups build on these fields. getTokenKey reads the SSO cookie name through
 * the property manager, then falls back to a plugin setting, then to a fixed name.
 * hasDeactivatedAccessOption decides from the build number and the "crowd" application's
 * attributes.
 */
package com.belvolix.crowd.accessor;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.audit.AuditService;
import com.atlassian.crowd.manager.authentication.TokenAuthenticationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.login.ForgottenLoginManager;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides a static access to a few important instances.
 */
@Component
public class BelvoLixIDStaticAccessor {

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDStaticAccessor.class);

    /**
     * Only the constructor writes these fields, so a later construction replaces all of them
     * together for every caller.
     */
    private static DirectoryInstanceLoader directoryInstanceLoader;
    private static PluginSettingsFactory pluginSettingsFactory;
    private static DirectoryManager directoryManager;
    private static ApplicationService applicationService;
    private static ApplicationManager applicationManager;
    private static PluginAccessor pluginAccessor;
    private static PropertyManager propertyManager;
    private static TokenAuthenticationManager tokenAuthenticationManager;
    private static MailManager mailManager;
    private static ForgottenLoginManager forgottenLoginManager;
    private static AuditService auditService;
    private static UserManager userManager;

	/**
	 * Nothing else assigns the static fields, so the static getters depend on this constructor
	 * having run.
	 */
	@Autowired
    public BelvoLixIDStaticAccessor(
    		AuditService auditService,
    		DirectoryInstanceLoader directoryInstanceLoader,
    		PluginSettingsFactory pluginSettingsFactory,
    		DirectoryManager directoryManager,
            ApplicationService applicationService,
            ApplicationManager applicationManager,
            PluginAccessor pluginAccessor,
            PropertyManager propertyManager,
            MailManager mailManager,
            TokenAuthenticationManager tokenAuthenticationManager,
            UserManager userManager,
            ForgottenLoginManager forgottenLoginManager) {
    	BelvoLixIDStaticAccessor.directoryInstanceLoader = directoryInstanceLoader;
    	BelvoLixIDStaticAccessor.pluginSettingsFactory = pluginSettingsFactory;
    	BelvoLixIDStaticAccessor.directoryManager = directoryManager;
    	BelvoLixIDStaticAccessor.applicationService = applicationService;
    	BelvoLixIDStaticAccessor.applicationManager = applicationManager;
    	BelvoLixIDStaticAccessor.pluginAccessor = pluginAccessor;
    	BelvoLixIDStaticAccessor.propertyManager = propertyManager;
    	BelvoLixIDStaticAccessor.tokenAuthenticationManager = tokenAuthenticationManager;
    	BelvoLixIDStaticAccessor.mailManager = mailManager;
    	BelvoLixIDStaticAccessor.forgottenLoginManager = forgottenLoginManager;
    	BelvoLixIDStaticAccessor.auditService = auditService;
    	BelvoLixIDStaticAccessor.userManager = userManager;
    }

    /**
     * Each getter returns its static field as it stands, with no null check and no lazy lookup.
     */
    public static UserManager getUserManager() {
        return userManager;
    }

    public static AuditService getAuditService() {
        return auditService;
    }

    public static ForgottenLoginManager getForgottenLoginManager() {
        return forgottenLoginManager;
    }

	public static MailManager getMailManager() {
        return mailManager;
    }

	public static TokenAuthenticationManager getTokenAuthenticationManager() {
        return tokenAuthenticationManager;
    }

	public static PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

	public static PropertyManager getPropertyManager() {
        return propertyManager;
    }

	public static DirectoryInstanceLoader getDirectoryInstanceLoader() {
        return directoryInstanceLoader;
    }

	public static DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

	public static ApplicationService getApplicationService() {
        return applicationService;
    }

	public static ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    public static PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    /**
     * Reads the token key which is used for SSO based on a cookie.
     *
     * @return the name of the token key
     */
    public static String getTokenKey() {
        try {

            // getCookieConfiguration is found by name on the runtime class and invoked
            // reflectively. A property manager without a public no-argument method of that name
            // throws NoSuchMethodException, and the catch path runs instead.
            Class propManager = getPropertyManager().getClass();
            Method method = propManager.getMethod("getCookieConfiguration");
            CookieConfiguration config = (CookieConfiguration) method.invoke(getPropertyManager());

            // The cookie name is returned only when both the configuration and its name are
            // non-null; otherwise control skips the catch and falls through to the default.
            if (config != null && config.getName() != null) {
                logger.info("Found token key '" + config.getName() + "' for SSO");
                return config.getName();
            }

        } catch (Exception e) {
            // The plugin setting "com.belvolix.tokenkey" is consulted only when reading the cookie
            // configuration throws; a configuration that is null or has a null name skips it and
            // goes straight to the default.
            logger.error("Cannot get token name from cookie configuration: " + e.getMessage(), e);
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            Object value = pluginSettings.get("com.belvolix.tokenkey");
            if (value != null) {
                return (String) value;
            }
        }

        // Reached when the configuration has no name, or when the catch found no stored setting.
        // For example, a null configuration returns "crowd.token_key" without reading plugin
        // settings.
        return "crowd.token_key";
    }
    
    /**
     * Returns true when the "crowd" application's insecureAuthenticationEnabled attribute is
     * missing or exactly "false" and the build number is at least 1632. Any failure while reading
     * these values also yields true.
     */
    public static boolean hasDeactivatedAccessOption()
    {
    	try
    	{
            // The build number string must parse as a long; a non-numeric value throws
            // NumberFormatException, and the method answers true through the catch.
            long build = Long.parseLong( BelvoLixIDCommonStaticAccessor.getApplicationProperties().getBuildNumber());
            Application app = getApplicationManager().findByName("crowd");
            String value = app.getValue("insecureAuthenticationEnabled");
           
            
            // Worked cases: value "true" with build 2000 gives false; value null with build 2000
            // gives true; value "false" with build 1500 gives false, because the build check alone
            // is enough.
            if ( (value != null && !value.equals("false")) || build < 1632  )
	    	{
            	return false;
	    	}
            else
            {
            	return true;
            }
    	}
    	catch (Exception e)
    	{
    		// A failed lookup of the "crowd" application also lands here, whether it is thrown or
    		// returned as null and then dereferenced.
    		return true;
    	}
    }

}
