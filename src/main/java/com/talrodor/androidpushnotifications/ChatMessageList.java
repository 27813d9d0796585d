package com.talrodor.androidpushnotifications;

/**
 * One row of the chat screen: the message text (original and translation joined by
 * ChatActivity's split key), who sent it, whether it is a wink, and its sticker code.
 */
public class ChatMessageList
{
	private String strMessage;
	private String strSenderFacebookId;
	private String strSenderId;
	private String strReceiverId;
	private boolean isWink;
	private String sticker;

	public ChatMessageList()
	{
	}

	public String getStrMessage() { return strMessage; }
	public void setStrMessage(String strMessage) { this.strMessage = strMessage; }

	/** The sender's user id as decimal text; the chat compares it with its own id. */
	public String getStrSenderFacebookId() { return strSenderFacebookId; }
	public void setStrSenderFacebookId(String strSenderFacebookId) { this.strSenderFacebookId = strSenderFacebookId; }

	public void setStrSenderId(String strSenderId) { this.strSenderId = strSenderId; }

	public void setStrReceiverId(String strReceiverId) { this.strReceiverId = strReceiverId; }

	public boolean getIsWink() { return isWink; }
	/** A null value counts as no wink. */
	public void setIsWink(Boolean isWink) { this.isWink = isWink != null && isWink; }

	/** The sticker's product code, null when the message has none. */
	public String getSticker() { return sticker; }
	public void setSticker(String sticker) { this.sticker = sticker; }
}
