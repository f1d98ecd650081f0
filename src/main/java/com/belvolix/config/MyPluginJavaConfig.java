package com.belvolix.config;

import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.ao.BelvoLixIDAOWrapper;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.crowd.accessor.BelvoLixIDDataAccessor;
import com.belvolix.crowd.accessor.BelvoLixIDStaticAccessor;
import com.belvolix.crowd.listener.BelvoLixIDPluginInstalledListener;
import com.belvolix.crowd.listener.BelvoLixIDUpdateEventListener;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The Spring Java configuration of the plugin.
 */
@Configuration
@Import({
        // OSGi beans of the plugin system
	ModuleFactoryBean.class, PluginAccessorBean.class,
	BelvoLixIDDataAccessor.class,
	BelvoLixIDCommonStaticAccessor.class, BelvoLixIDStaticAccessor.class,
	
    // Listeners for the plugin install and user attribute events
    BelvoLixIDPluginInstalledListener.class, BelvoLixIDUpdateEventListener.class,
    
    BelvoLixIDServerRESTConnector.class, BelvoLixIDAOWrapper.class
})
public class MyPluginJavaConfig {}
