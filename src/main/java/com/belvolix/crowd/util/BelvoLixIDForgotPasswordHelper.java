package com.belvolix.crowd.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.property.PropertyManagerException;
import com.atlassian.crowd.model.token.ExpirableUserToken;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.crowd.accessor.BelvoLixIDStaticAccessor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

/**
 * A Helper to build the BelvoLix ID forgot password informations.
 */
public class BelvoLixIDForgotPasswordHelper {


    /**
     * @param user The user which forgot his password.
     * @return The String for the mail with the necessary information.
     * @throws PropertyManagerException If there is any problem.
     */
    public static String getStringForMailWithPassword(User user) throws PropertyManagerException {
        String mailText = "";
        mailText += "Hello " + user.getDisplayName() + "\n\n";
        // The deployment title is read on every call, so a renamed deployment shows up in the next
        // mail.
        mailText += "You (or someone else) have requested to reset your password for " + BelvoLixIDStaticAccessor.getPropertyManager().getDeploymentTitle() + " on " + getDate() + "\n\n";
        mailText += "If you follow the link below you will be able to personally reset your password.\n";
        // Creating the link also stores a fresh reset token, so each mail built here adds one more
        // token for the user.
        mailText += getLinkForPassword(user) + "\n\n";
        mailText += "This password reset request is valid for the next 24 hours.\n\n" +
                "Here are the details of your account:\n\n";
        mailText += getDataForUser(user);
        return mailText;
    }

    /**
     * @param user The user to whom we get the data.
     * @return The data of the given user.
     */
    private static String getDataForUser(User user) {
        String result = "Username: ";
        result += user.getName() + "\n";
        result += "Full name: ";
        result += user.getDisplayName() + "\n\n";
        return result;
    }

    /**
     * @param user The user to whom we generate the link.
     * @return The link, with which the user can easily reset his password.
     * @throws PropertyManagerException If there is any problem.
     */
    private static String getLinkForPassword(User user) throws PropertyManagerException {
        // The token lifetime is given in seconds: 24 * 60 * 60 = 86400, one day, which matches the
        // 24 hours promised in the mail text; change both together.
        ExpirableUserToken token = BelvoLixIDStaticAccessor.getForgottenLoginManager().createAndStoreResetToken(user.getDirectoryId(), user.getName(), user.getEmailAddress(), 24 * 60 * 60);
        // The username is URL-encoded, so a name containing characters such as & or spaces
        // reaches the servlet as given.
        return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getBaseUrl() + "/plugins/servlet/forgot?reset-password&username=" + URLEncoder.encode(user.getName(), StandardCharsets.UTF_8) + "&directoryId=" + user.getDirectoryId() + "&token=" + token.getToken();
    }

    /**
     * @return Current date and time in the full format of the default locale.
     */
    private static String getDate() {
        // FULL style for both parts gives a long, locale-dependent text with weekday and time
        // zone, formatted in the server's default locale and zone rather than the user's.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        Date date = new Date();
        return dateFormat.format(date);
    }
}
