/*
 * Holds six sign-in method flags (password, passwordless, two-step, mail OTP, TOTP, FIDO) and
 * converts them to and from a string with one digit per flag, in that order. The constructors
 * store only AuthIsAllowed or AuthIsNotAllowed, and most methods also consult a matching global
 * switch on BelvoLixIDCommonStaticAccessor. The setters for the non-password methods clear the
 * password flag when they enable a method whose switch is on. changeForGroupMapping merges another
 * object into this one through those setters, and getActivatedAsString builds a localized display
 * list of the enabled methods.
 */
package com.belvolix.atlassian.common.data;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.AuthIsAllowed;
import static com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants.AuthIsNotAllowed;
import static java.lang.Character.getNumericValue;

public class BelvoLixID2FASettings {
    /**
     * The field order matches the digit positions that the string constructor reads and toString
     * writes.
     */
    private Integer pwdAllowed;
    private Integer passwordlessAllowed;
    private Integer twoStepAllowed;
    private Integer mailOtpAllowed;
    private Integer totpAllowed;
    private Integer fidoAllowed;

    /**
     * The defaults allow only password, which the string constructor can read back from toString's
     * output.
     */
    public BelvoLixID2FASettings(){
        this.pwdAllowed = AuthIsAllowed;
        this.passwordlessAllowed = AuthIsNotAllowed;
        this.twoStepAllowed = AuthIsNotAllowed;
        this.mailOtpAllowed = AuthIsNotAllowed;
        this.totpAllowed = AuthIsNotAllowed;
        this.fidoAllowed = AuthIsNotAllowed;
    }

    /**
     * Input needs at least five characters, or charAt throws StringIndexOutOfBoundsException; null
     * throws NullPointerException. Any character whose numeric value differs from AuthIsAllowed,
     * including a non-digit, counts as not allowed. Password is not cleared here, so a string can
     * yield password and other methods allowed together.
     */
    public BelvoLixID2FASettings(String allSettings){
        // Password takes its digit as is, with no global switch.
        if(getNumericValue(allSettings.charAt(0)) == AuthIsAllowed) {
            this.pwdAllowed = AuthIsAllowed;
        }else{
            this.pwdAllowed = AuthIsNotAllowed;
        }
        // A method that is switched off globally is stored as not allowed even if its digit allows
        // it.
        if(getNumericValue(allSettings.charAt(1)) == AuthIsAllowed && BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) {
            this.passwordlessAllowed = AuthIsAllowed;
        }else{
            this.passwordlessAllowed = AuthIsNotAllowed;
        }
        if(getNumericValue(allSettings.charAt(2)) == AuthIsAllowed && BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()){
            this.twoStepAllowed = AuthIsAllowed;
        }else{
            this.twoStepAllowed = AuthIsNotAllowed;
        }
        if(getNumericValue(allSettings.charAt(3)) == AuthIsAllowed  && BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()){
            this.mailOtpAllowed = AuthIsAllowed;
        }else{
            this.mailOtpAllowed = AuthIsNotAllowed;
        }
        if(getNumericValue(allSettings.charAt(4)) == AuthIsAllowed  && BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()){
            this.totpAllowed = AuthIsAllowed;
        }else{
            this.totpAllowed = AuthIsNotAllowed;
        }
        // A five-character string parses with FIDO off. The FIDO digit is read without the global
        // switch, like password.
        if(allSettings.length()>5){
            if(getNumericValue(allSettings.charAt(5)) == AuthIsAllowed){
                this.fidoAllowed = AuthIsAllowed;
            }else{
                this.fidoAllowed = AuthIsNotAllowed;
            }
        }else{
            this.fidoAllowed = AuthIsNotAllowed;
        }
    }

    public Integer getPwdAllowed() {
        return pwdAllowed;
    }

    public void setPwdAllowed(Integer pwdAllowed) {
        this.pwdAllowed = pwdAllowed;
    }

    public Integer getPasswordlessAllowed() {
        return this.passwordlessAllowed;
    }

    /**
     * The value is stored before the check, and disabling a method never restores password. A null
     * argument throws NullPointerException at equals.
     */
    public void setPasswordlessAllowed(Integer passwordlessAllowed) {
        this.passwordlessAllowed = passwordlessAllowed;
        if(passwordlessAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()){
            this.pwdAllowed = AuthIsNotAllowed;
        }
    }

    public Integer getTwoStepAllowed() {
        return twoStepAllowed;
    }

    public void setTwoStepAllowed(Integer twoStepAllowed) {
        this.twoStepAllowed = twoStepAllowed;
        if(twoStepAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()){
            this.pwdAllowed = AuthIsNotAllowed;
        }
    }

    public Integer getMailOtpAllowed() {
        return mailOtpAllowed;
    }

    public void setMailOtpAllowed(Integer mailOtpAllowed) {
        this.mailOtpAllowed = mailOtpAllowed;
        if(mailOtpAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()){
                this.pwdAllowed = AuthIsNotAllowed;
        }
    }

    public Integer getTotpAllowed() {
        return totpAllowed;
    }

    public void setTotpAllowed(Integer totpAllowed) {
        this.totpAllowed = totpAllowed;
        if(totpAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()){
            this.pwdAllowed = AuthIsNotAllowed;
        }
    }

    public Integer getFidoAllowed() {
        return fidoAllowed;
    }

    public void setFidoAllowed(Integer fidoAllowed) {
        this.fidoAllowed = fidoAllowed;
        if(fidoAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()){
            this.pwdAllowed = AuthIsNotAllowed;
        }
    }

    /**
     * This only switches methods on, never off, and it ignores the password flag of setting. For
     * example, if this allows only password and setting allows TOTP with the TOTP switch on, this
     * ends allowing only TOTP. It mutates and returns this object.
     */
    public BelvoLixID2FASettings changeForGroupMapping(BelvoLixID2FASettings setting){
        if(setting.getPasswordlessAllowed().equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()){
            this.setPwdAllowed(AuthIsNotAllowed);
            this.setPasswordlessAllowed(AuthIsAllowed);
        }
        if(setting.getTwoStepAllowed().equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()){
            this.setPwdAllowed(AuthIsNotAllowed);
            this.setTwoStepAllowed(AuthIsAllowed);
        }
        if(setting.getMailOtpAllowed().equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()){
            this.setPwdAllowed(AuthIsNotAllowed);
            this.setMailOtpAllowed(AuthIsAllowed);
        }
        if(setting.getTotpAllowed().equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()){
            this.setPwdAllowed(AuthIsNotAllowed);
            this.setTotpAllowed(AuthIsAllowed);
        }
        if(setting.getFidoAllowed().equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()){
            this.setPwdAllowed(AuthIsNotAllowed);
            this.setFidoAllowed(AuthIsAllowed);
        }
        return this;
    }

    @Override
    public String toString(){
        // The leading "" makes + concatenate rather than add the Integers. The string constructor
        // can read this output back only while each value prints as one digit, and flags whose
        // global switch is off come back not allowed.
        return "" + pwdAllowed.intValue() + passwordlessAllowed.intValue() +twoStepAllowed.intValue() + mailOtpAllowed.intValue() + totpAllowed.intValue()+ fidoAllowed.intValue();
    }

    /**
     * Lists two-step, FIDO, TOTP, mail OTP and passwordless in that order, each only when both its
     * flag and its global switch are on; password is never listed. For example, two-step and TOTP
     * give " X , Y " with X and Y the resolved short names, and an empty string means none.
     */
    public String getActivatedAsString(){
        // Chooses the separator: a plain space before the first name, ", " before each later one.
        boolean alreadyAdded = false;
        String result = "";
        if(twoStepAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()){
            if(alreadyAdded){
                result = result + ", " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.twoStepAuth.name.short") + " ";
            }else{
                result = result + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.twoStepAuth.name.short") + " ";
                alreadyAdded = true;
            }
        }
        if(fidoAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()){
            if(alreadyAdded){
                result = result + ", " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.fido.name.short") + " ";
            }else{
                result = result + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.fido.name.short") + " ";
                alreadyAdded = true;
            }
        }
        if(totpAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()){
            if(alreadyAdded){
                result = result + ", " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.totp.name.short") + " ";
            }else{
                result = result + " " +  BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.totp.name.short") + " ";
                alreadyAdded=true;
            }
        }
        if(mailOtpAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()){
            if(alreadyAdded){
                result = result + ", " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.mailotp.name.short") + " ";
            }else{
                result = result + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.mailotp.name.short") + " ";
                alreadyAdded = true;
            }
        }
        if(passwordlessAllowed.equals(AuthIsAllowed) && BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) {
            if (alreadyAdded) {
                result = result + ", " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.passwordlesAuth.name.short") +" ";
            } else {
                result = result + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.options.passwordlesAuth.name.short") +" ";
                alreadyAdded=true;
            }
        }
        return result;
    }
}
