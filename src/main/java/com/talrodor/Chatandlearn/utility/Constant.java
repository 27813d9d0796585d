package com.talrodor.Chatandlearn.utility;

/**
 * Intent extra keys shared between screens.
 */
public class Constant {

	/** Boolean extra: the profile screen was opened from the chat screen. */
	public static final String isFromChatScreen = "isFromChatScreen";

	private Constant() {
	}
}
