package com.lorvino.chatlearn.preferences;

/**
 * Addresses of the chat service and the keys shared between screens.
 */
public class Constants
{
	/** The version every api/v1 request writes as v=. */
	public static final String SERVICE_VERSION = "1";

	/**
	 * The service address is a setting: the system property chatplus.service, read once when this
	 * class loads, with the loopback stand-in server as default.
	 */
	private static final String SERVICE_BASE = System.getProperty("chatplus.service", "http://127.0.0.1:8765");

	/** A format with one %s for the request code, for example "login-email?v=1". */
	public static final String SERVICE_URL = SERVICE_BASE + "/api/v1/%s";

	/** Prefix of an uploaded image's link. */
	public static final String IMAGE_URL = SERVICE_BASE + "/images/";

	/** Address of the translation service; Translate appends ?key=&q=&target=. */
	public static final String TRANSLATE_URL = SERVICE_BASE + "/translate";

	/** Intent extra: the partner's user id as decimal text. */
	public static final String FriendUserID = "FriendUserID";
	/** Intent extra: the code of the notification that opened the chat. */
	public static final String NotificationId = "NotificationId";

	public static final String GoogleTranslateKey = "GOOGLE_TRANSLATE_KEY_PLACEHOLDER";
	public static final String GoogleInAppBillingKey = "GOOGLE_IN_APP_BILLING_KEY_PLACEHOLDER";

}
