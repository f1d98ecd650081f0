/*
 * Holds four per-login flags for second-factor methods (two-step, mail OTP, TOTP, FIDO) and
 * converts them from and to a short digit string. The string constructor reads one character per
 * flag by position and sets a flag only when that digit's numeric value equals
 * BelvoLixIDCommonConstants.AuthIsAllowed. toString writes the flags back in the same order as "1"
 * or "0".
 */
package com.belvolix.atlassian.common.data;

import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;

public class BelvoLixID2FAActivatedSettings {
	/**
	 * True if Two-Step is allowed for loginId
	 */
	private boolean twoStepActive;
	
	/**
	 * True if Mail OTP is allowed for loginId
	 */
	private boolean mailOtpActive;
	
	/**
	 * True if TOTP is allowed for loginId
	 */
	private boolean totpActive;
	
	/**
	 * True if FIDO is allowed for loginId
	 */
	private boolean fidoActive;
	
	public BelvoLixID2FAActivatedSettings() {
		twoStepActive = false;
		mailOtpActive = false;
		totpActive = false;
		fidoActive = false;
	}
	
	/**
	 * Needs at least three characters, or charAt throws StringIndexOutOfBoundsException; with no
	 * fourth character, FIDO stays false.
	 */
	public BelvoLixID2FAActivatedSettings(String allSettings) {
		if (Character.getNumericValue(allSettings.charAt(0)) == BelvoLixIDCommonConstants.AuthIsAllowed.intValue()) {
			twoStepActive = true;
		} else {
			twoStepActive = false;
		}
		if (Character.getNumericValue(allSettings.charAt(1)) == BelvoLixIDCommonConstants.AuthIsAllowed.intValue()) {
			mailOtpActive = true;
		} else {
			mailOtpActive = false;
		}
		if (Character.getNumericValue(allSettings.charAt(2)) == BelvoLixIDCommonConstants.AuthIsAllowed.intValue()) {
			totpActive = true;
		} else {
			totpActive = false;
		}
		if (allSettings.length() > 3) {
			if (Character.getNumericValue(allSettings.charAt(3)) == BelvoLixIDCommonConstants.AuthIsAllowed.intValue()) {
				fidoActive = true;
			} else {
				fidoActive = false;
			}
		} else {
			fidoActive = false;
		}
	}

	public boolean isTwoStepActive() {
		return twoStepActive;
	}

	public void setTwoStepActive(boolean twoStepActive) {
		this.twoStepActive = twoStepActive;
	}

	public boolean isMailOtpActive() {
		return mailOtpActive;
	}

	public void setMailOtpActive(boolean mailOtpActive) {
		this.mailOtpActive = mailOtpActive;
	}

	public boolean isTotpActive() {
		return totpActive;
	}

	public void setTotpActive(boolean totpActive) {
		this.totpActive = totpActive;
	}

	public boolean isFidoActive() {
		return fidoActive;
	}

	public void setFidoActive(boolean fidoActive) {
		this.fidoActive = fidoActive;
	}

	@Override
	public String toString() {
		// Always four characters in field order; for example, with only two-step and FIDO on, the
		// result is "1001".
		String result = "";
		if (twoStepActive) {
			result += "1";
		} else {
			result += "0";
		}
		if (mailOtpActive) {
			result += "1";
		} else {
			result += "0";
		}
		if (totpActive) {
			result += "1";
		} else {
			result += "0";
		}
		if (fidoActive) {
			result += "1";
		} else {
			result += "0";
		}
		return result;
	}
}
