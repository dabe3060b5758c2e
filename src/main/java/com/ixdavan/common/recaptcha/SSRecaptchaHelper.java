/*
 * Runs a SafetyNet reCAPTCHA check when the stored configuration enables it and reports the
 * outcome to a listener. The enabling flag and the site key are both read through SSSetupDAO; the
 * flag's key is either passed in or picked from the recaptcha type. A static flag shared by all
 * calls marks a check in progress, so a delayed task can hide the activity's loader if no answer
 * has come within 7 seconds.
 */
package com.ixdavan.common.recaptcha;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.safetynet.SafetyNet;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;

public class SSRecaptchaHelper {

	public enum RECAPTCHA_TYPE { LOGIN, FACEBOOK, GOOGLE }
	/**
	 * Set when a check starts and cleared by the success callback, the failure callback or the
	 * timeout, whichever runs first; only the timeout hides the loader.
	 */
	private static boolean reCaptchaRunning = false;

	public interface OnRecaptchaHelperListener {
		public void success(String token);
		public void failure();
		public void notActive();
	}



	/**
	 * The check runs only when the flag equals "1" and a site key is stored; otherwise notActive
	 * is called at once. With no key, LOGIN or a null type reads the sign-in flag, and FACEBOOK or
	 * GOOGLE reads the social-connect flag.
	 */
	public static void start(Context context, String key, RECAPTCHA_TYPE recaptchaType, OnRecaptchaHelperListener listener) {
		String keyActive;
		if (key != null && !key.isEmpty()) {
			keyActive = SSSetupDAO.configuration(context, key);
		} else {
			keyActive = SSSetupDAO.configuration(context, "_RECAPTCHA_ANDROID_SIGNIN_");
			if (recaptchaType == RECAPTCHA_TYPE.FACEBOOK || recaptchaType == RECAPTCHA_TYPE.GOOGLE)
				keyActive = SSSetupDAO.configuration(context, "_RECAPTCHA_ANDROID_SOCIAL_CONNECT_");
		}
		String siteKey = SSSetupDAO.configuration(context, "_RECAPTCHA_ANDROID_SITE_KEY_");
		if (keyActive.contentEquals("1") && !siteKey.isEmpty()) {

			reCaptchaRunning = true;

			// Hide the loader if reCAPTCHA hasn't answered after 7 seconds
			new Handler().postDelayed(() -> {
				if (reCaptchaRunning) {
					reCaptchaRunning = false;
					if (context instanceof BaseActivity)
						((BaseActivity) context).showLoader(false);
				}
			}, 7000);

			SSTracking.trackEvent(context, "compte", "connexion", "Captcha", "connexion/identification");

			SafetyNet.getClient(context).verifyWithRecaptcha(siteKey)
					.addOnSuccessListener(response -> {
						reCaptchaRunning = false;
						if (listener != null) {
							// A missing or empty token is reported as a failure even though the
							// call itself succeeded.
							String userResponseToken = response.getTokenResult();
							if (userResponseToken != null && !userResponseToken.isEmpty())
								listener.success(userResponseToken);
							else
								listener.failure();
						}
					})
					.addOnFailureListener(e -> {
						reCaptchaRunning = false;
						if (listener != null)
							listener.failure();
					});

		} else {
			if (listener != null)
				listener.notActive();
		}
	}

	public static void start(Context context, String key, OnRecaptchaHelperListener listener) {
		start(context, key, null, listener);
	}

	public static void start(Context context, RECAPTCHA_TYPE recaptchaType, OnRecaptchaHelperListener listener) {
		start(context, null, recaptchaType, listener);
	}

}
