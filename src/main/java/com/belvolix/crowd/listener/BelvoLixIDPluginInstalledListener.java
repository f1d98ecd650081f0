/*
 * Reacts to this plugin being enabled by running one-time settings migrations, then preparing the
 * cloud PIN account and the telemetry job. Each migration is guarded by a marker key in the global
 * plugin settings, and the marker is written only after its step completes, so a step that throws
 * is retried on the next enable. afterPropertiesSet registers the listener with the event
 * publisher and runs the same cloud setup once at startup. destroy unregisters both the listener
 * and the scheduled job runner. Both entry points read and write state held by
 * BelvoLixIDCommonStaticAccessor rather than fields of this class.
 */
package com.belvolix.crowd.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.scheduler.SchedulerService;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.jobs.BelvoLixIDSchedulerUtil;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTPluginRegistrationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose lifecycle callbacks bracket its event subscription: afterPropertiesSet
 * subscribes and destroy unsubscribes.
 */
@Component

public class BelvoLixIDPluginInstalledListener implements InitializingBean, DisposableBean
{

    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDPluginInstalledListener.class);
    private final EventPublisher eventPublisher;
    private final SchedulerService schedulerService;

    /**
     * Performs the group check, the one-attribute conversion and the base URL lookup, and is
     * passed on to the job runner registration.
     */
    private final BelvoLixIDDataAccessor dataAccessor;

    @Autowired
    public BelvoLixIDPluginInstalledListener(EventPublisher eventPublisher, SchedulerService schedulerService,
									   BelvoLixIDDataAccessor dataAccessor ) 
    {
        this.eventPublisher = eventPublisher;
        this.schedulerService = schedulerService;
        this.dataAccessor = dataAccessor;
    }

    /**
     * Every enabled plugin raises this event, so the key check below limits the work to this
     * plugin. Any exception from the steps is caught at the bottom and only logged, which also
     * stops the remaining steps for this call.
     */
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event)
    {
    	// migrate old settings to the global plugin settings if not done yet
    	try
    	{
    		// The literal comes first in the comparison, so a null plugin key skips the work
    		// instead of throwing.
    		if ("com.belvolix.belvolix-crowd".equals(event.getPlugin().getKey()))
			{
				PluginSettings globalPluginSettings = 	BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings();
				
				// check if the settings were already moved to the global settings
				Object value = globalPluginSettings.get("allToGlobal");
				// Only presence is tested, so any stored value, not just "true", marks this
				// migration as done.
				if(  value == null )
				{
					logger.warn("change of Settings needed");					
					this.changeToGlobalSettings();
					// Written after changeToGlobalSettings returns, so if copying throws, the
					// marker stays absent and the copy runs again on the next enable.
					globalPluginSettings.put("allToGlobal", String.valueOf(true));
					logger.warn("Wrote Settings to globalSettings");
				}
				
				//check change to One Attribute
				value = globalPluginSettings.get("toAllSettingsAsOne");
				// Same guard pattern: the conversion is delegated to the data accessor, and the
				// marker is set only once that call returns without throwing.
				if(value == null )
				{
					logger.warn("Change To One Attribute needed");
					this.dataAccessor.changeToOneAttribute();
					globalPluginSettings.put("toAllSettingsAsOne", String.valueOf(true));
					logger.warn("Change To One Attribute done");
				}
				//update UseFallback						
				value = globalPluginSettings.get("updateUseFallback");
				// Turns the stored negative flag into a positive one; for example, a no-fallback
				// value of true is saved as use-fallback false.
				if( value == null )
				{
					boolean valueAsBoolean = BelvoLixIDCommonStaticAccessor.getNoFallback();
					BelvoLixIDCommonStaticAccessor.saveUseFallback(!valueAsBoolean );
					globalPluginSettings.put("updateUseFallback", String.valueOf(true));
				}
				// No marker guards this call, so it runs on every enable of this plugin, not only
				// the first.
				this.dataAccessor.checkGroupsCreated();
				//Start and Configure Jobs
                if( !BelvoLixIDCommonStaticAccessor.getFirstStart() && BelvoLixIDCommonStaticAccessor.isUsingCloudServer())
				{					
                    // Same cloud setup as in afterPropertiesSet. With no PIN account stored, one
                    // is registered remotely; otherwise only the data accessor's base URL is
                    // passed to updateBaseUrl.
                    if(!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount())
                    {    
                        logger.info("Trying to create a plugin PIN account.");
                        try
                        {   
                            BelvoLixIDRESTPluginRegistrationResponse pluginRegisterResponse = BelvoLixIDServerRESTConnector.registerPlugin();
                            
                            //Save new pin Account
                            BelvoLixIDCommonStaticAccessor.savePinAccount(new String[]{ pluginRegisterResponse.getAccountName(),
                            		pluginRegisterResponse.getPassword() });
                            
                            logger.info("Successfully created a plugin PIN account.");
			    		
                        }
                        catch( Exception e)
                        {
                            // A failed registration is logged and swallowed, so nothing is saved
                            // and the method continues to the telemetry check.
                            logger.error("Plugin PIN-Account couldn't be created.");
                            logger.error(e.getMessage(),e);
                        }
                    }
                    else
                    {
                    	//UPDATE BaseUrl
                        String baseUrl = dataAccessor.getBaseUrl();								
                        BelvoLixIDCommonStaticAccessor.updateBaseUrl(baseUrl);			
                    }
                    
                    // hasPluginPinAccount is queried again rather than reusing the earlier result,
                    // so an account saved just above can enable job registration within this same
                    // call.
                    if( BelvoLixIDCommonStaticAccessor.isTelemetryEnabled() && BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()  ) {
                    	BelvoLixIDSchedulerUtil.registerJobRunner( this.schedulerService, this.dataAccessor );                    	
					}
				}                
			}
    	}
    	catch (Exception e)
    	{
    		// The full stack trace is logged first, then a short message. Any markers not yet
    		// written stay absent, so their steps run again on the next enable.
    		logger.error(e.getMessage(),e);
		    logger.error("Error on installtion of BelvoLix Plugin:"+e.getMessage());
    	}    	
    }

    /**
     * Copies each legacy key from the plugin-specific namespace
     * "com.belvolix.secsignid:crowd-settings" into the global settings under the same name with
     * the ".crowd" segment removed. An absent key leaves the global entry untouched, and a present
     * value is copied unchanged. The legacy entries are not removed.
     */
    private void changeToGlobalSettings()
    {
    	Object value = null;
    	PluginSettings globalPluginSettings = 	BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createGlobalSettings();
    	PluginSettings localpluginSettings = 	BelvoLixIDCommonStaticAccessor.getPluginSettingsFactory().createSettingsForKey(
														"com.belvolix.secsignid:crowd-settings");
    	
    	value = localpluginSettings.get("com.belvolix.crowd.idserverurl");
    	if( value != null){
    		logger.debug( "Saved ID Server Url on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.idserverurl", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.idserverurl.fallback");
    	if( value != null){
    		logger.debug( "Saved Fallback ID Server Url on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.idserverurl.fallback", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.servicename");
    	if( value != null){
    		logger.debug( "Saved ServiceName on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.servicename", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.firststart");
    	if( value != null){
    		logger.debug( "Saved FirstStart on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.firststart", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.companyname");
    	if( value != null){
    		logger.debug( "Saved CompanyName on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.companyname", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.userchange");
    	if( value != null){
    		logger.debug( "Saved UserChange  on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.userchange", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.userestore");
    	if( value != null){
    		logger.debug( "Saved UseRestore on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.userestore", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.autofillusername");
    	if( value != null){
    		logger.debug( "Saved AutoFillUsername on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.autofillusername", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.autofillusernamecompany");
    	if( value != null){
    		logger.debug( "Saved AutoFillUsernameCompany on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.autofillusernamecompany", value);
    	}
    	
    	// Here the names differ beyond the dropped segment: "autofillmaill" in the old store maps
    	// to "autofillmail" globally.
    	value = localpluginSettings.get("com.belvolix.crowd.autofillmaill");
    	if( value != null){
    		logger.debug( "Saved AutoFillMail on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.autofillmail", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.basicauth");
    	if( value != null){
    		logger.debug( "Saved BasicAuth on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.basicauth", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.synchid");
    	if( value != null){
    		logger.debug( "Saved Synchronizable on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.synchid", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.synchwrite");
    	if( value != null){
    		logger.debug( "Saved SynchronizableWrite on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.synchwrite", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.safezone");
    	if( value != null){
    		logger.debug( "Saved SafeZone on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.safezone", value);
    	}
    	
    	// Likewise, "safezoneraange" is read from the old store and written as "safezonerange".
    	value = localpluginSettings.get("com.belvolix.crowd.safezoneraange");
    	if( value != null){
    		logger.debug( "Saved SafeZone Range on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.safezonerange", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.noaccesspass");
    	if( value != null){
    		logger.debug( "Saved NoAccesspass on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.noaccesspass", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.customlogin");
    	if( value != null){
    		logger.debug( "Saved CustomLogin on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.customlogin", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.logincolor");
    	if( value != null){
    		logger.debug( "Saved Login Color on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.logincolor", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.pinuser");
    	if( value != null){
    		logger.debug( "Saved PinUser on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.pinuser", value);
    	}
    	
    	// Unlike the other entries, this debug line masks the value instead of printing it.
    	value = localpluginSettings.get("com.belvolix.crowd.pinpassword");
    	if( value != null){
    		logger.debug( "Saved PinUserPassword on new position: ***"  );
    		globalPluginSettings.put("com.belvolix.pinpassword", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.ldapattr");
    	if( value != null){
    		logger.debug( "Saved LDAPAttribute on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.ldapattr", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.ldapenable");
    	if( value != null){
    		logger.debug( "Saved LDAPEnable on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.ldapenable", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.localenable");
    	if( value != null){
    		logger.debug( "Saved LocalEnable on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.localenable", value);
    	}
    	
    	value = localpluginSettings.get("com.belvolix.crowd.writeldap");
    	if( value != null){
    		logger.debug( "Saved WriteLDAP on new position: "+(String)value );
    		globalPluginSettings.put("com.belvolix.writeldap", value);
    	}
    	
    	
    	
    	
	}

    /**
     * Subscribes first so that plugin-enabled events reach onPluginEnabled; the cloud block below
     * repeats the one in that handler.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);


        // Runs only when getFirstStart is false and the cloud server is in use. Exceptions outside
        // the inner try, such as from updateBaseUrl, are not caught here and leave
        // afterPropertiesSet.
        if( !BelvoLixIDCommonStaticAccessor.getFirstStart() && BelvoLixIDCommonStaticAccessor.isUsingCloudServer())
		{
            if(!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount())
            {
                logger.info("Trying to create a plugin PIN account.");
                try
                {
                    BelvoLixIDRESTPluginRegistrationResponse pluginRegisterResponse = BelvoLixIDServerRESTConnector.registerPlugin();

                    BelvoLixIDCommonStaticAccessor.savePinAccount(new String[]{ pluginRegisterResponse.getAccountName(),
                    		pluginRegisterResponse.getPassword() });

                    logger.info("Successfully created a plugin PIN account.");

                }
                catch( Exception e)
                {
                    // A registration failure is only logged, so startup continues to the telemetry
                    // check below.
                    logger.error("Plugin PIN-Account couldn't be created.");
                    logger.error(e.getMessage(),e);
                }
            }
            else
            {
                //UPDATE BaseUrl
                String baseUrl = dataAccessor.getBaseUrl();
                BelvoLixIDCommonStaticAccessor.updateBaseUrl(baseUrl);
            }

            if( BelvoLixIDCommonStaticAccessor.isTelemetryEnabled() && BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()  ) {
                BelvoLixIDSchedulerUtil.registerJobRunner( this.schedulerService, this.dataAccessor );
            }
        }

    }

    @Override
    public void destroy() throws Exception {

        // Unsubscribes first so onPluginEnabled is no longer invoked for new events, then removes
        // the job runner that either entry point may have registered.
        eventPublisher.unregister(this);

        BelvoLixIDSchedulerUtil.unregisterJobRunner( this.schedulerService );
    }
}
