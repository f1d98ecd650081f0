/*
 * The authentication methods an access-token authorization can be requested for, plus UNKNOWN.
 */
package com.belvolix.atlassian.common.rest;

public enum BelvoLixIDRESTAuthenticationMethod
{
    SEC_SIGN_ID, TOTP, FIDO, MAIL_OTP, UNKNOWN
}
