package com.belvolix.crowd.listener;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.event.user.UserAttributeStoredEvent;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;
import com.belvolix.crowd.accessor.BelvoLixIDLDAPAccessor;

import java.util.Set;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BelvoLixIDUpdateEventListener implements InitializingBean, DisposableBean
{
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDUpdateEventListener.class);

	private final EventPublisher eventPublisher;

	@Autowired
	public BelvoLixIDUpdateEventListener(EventPublisher eventPublisher)
	{
		this.eventPublisher = eventPublisher;
	}

	/**
	 * On an UserAttributeStoredEvent it will be checked if the user
	 * has an secsignid attribute and if so, will be written to the LDAP
	 * server of the user's directory if the writing option is enabled.
	 * @param userUpdateEvent UserAttributeStoredEvent
	 */
	@EventListener
	public void onUserAttributeStoredEvent(UserAttributeStoredEvent userUpdateEvent)
	{
		long dirid = userUpdateEvent.getDirectoryId();
		try
		{
			// only react for write ldap option
			if (BelvoLixIDCommonStaticAccessor.getWriteLDAPEnable()
					&& userUpdateEvent.getDirectoryType().equals(DirectoryType.CONNECTOR)
					&& userUpdateEvent.getAttributeValues("secsignid") != null)
			{
				//only react if
				// the user is coming from a connector (not local)
				// and the event stores the secsignid attribute; other attributes leave LDAP alone
				String pwdallowed = null;

				// take the values of the secsignid attributes
				Set<String> secsignset = userUpdateEvent.getAttributeValues("secsignid");
				// All values of the multi-valued attribute are joined into one string, which
				// is split into an array again when it is written to LDAP.
				String secsignid = BelvoLixIDMappingUtils.getBelvoLixIdString(secsignset.toArray(new String[0]));

				// check if there are pwallowed attributes and take the value
				// of the first of them
				if (userUpdateEvent.getAttributeValues("pwdallowed")!=null)
				{
					Set<String> pwdset = userUpdateEvent.getAttributeValues("pwdallowed");
					// A Set has no defined order, so with several values the one chosen is
					// whichever the iterator returns first.
					for (String value : pwdset)
					{
						pwdallowed = value;
						break;
					}
				}


				Integer pwdAllowedInt = null;

				try
				{
					// A null pwdallowed, meaning the attribute was absent, also throws
					// NumberFormatException, so absent and unparsable values both log an error and
					// end up with the default below.
					pwdAllowedInt = Integer.valueOf(pwdallowed);
				}
				catch (NumberFormatException ex)
				{
					logger.error("Cannot parse value for password login allowed: " + pwdallowed);
				}

				if (pwdAllowedInt == null)
				{
					pwdAllowedInt = BelvoLixIDCommonConstants.PasswordLoginIsAllowed;
				}

				// The user name is lowercased before it is written. The removal marker BELVOLIX_NULL
				// gives no IDs, which clears the LDAP attribute.
				BelvoLixIDLDAPAccessor.writeBelvoLixIDMappingsToLDAP(userUpdateEvent.getUser().getName().toLowerCase(),
						BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(secsignid), dirid);
			}
		}
		catch (OperationFailedException e)
		{
			// Only these two checked exceptions are caught and logged at debug level; runtime
			// exceptions propagate to the event publisher.
			logger.debug("OperationFailedException on UserAttributeStoredEvent");
		}
		catch (NamingException e)
		{
			logger.debug("NamingException on UserAttributeStoredEvent");
		}


	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception
	{
		eventPublisher.unregister(this);
	}
}
