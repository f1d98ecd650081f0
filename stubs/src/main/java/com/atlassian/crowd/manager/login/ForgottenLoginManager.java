// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.login;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidEmailAddressException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.token.ExpirableUserToken;

public interface ForgottenLoginManager {
	ExpirableUserToken createAndStoreResetToken(long directoryId, String username, String email, int durationInSeconds);

	boolean isValidResetToken(long directoryId, String username, String token);

	void resetUserCredential(long directoryId, String username, PasswordCredential credential, String token)
			throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException, InvalidCredentialException,
			DirectoryPermissionException;

	void sendUsernames(Application application, String email) throws InvalidEmailAddressException;
}
