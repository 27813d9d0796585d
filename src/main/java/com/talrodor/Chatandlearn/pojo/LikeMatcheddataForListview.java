package com.talrodor.Chatandlearn.pojo;

import com.lorvino.chatlearn.api.v1.model.UserId;

/**
 * One row of the main screen's chat list: a user the current user has written to.
 */
public class LikeMatcheddataForListview
{
	private String userName;
	private UserId userId;
	private String imageUrl;
	private Integer blur;

	public LikeMatcheddataForListview()
	{
	}

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }

	/** Null until set; the list shows a toast instead of opening the chat then. */
	public UserId userId() { return userId; }
	public void userId(UserId userId) { this.userId = userId; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	/** The BlurLevel ordinal the picture is shown with, null when unknown. */
	public Integer getBlur() { return blur; }
	public void setBlur(Integer blur) { this.blur = blur; }

	/**
	 * The key the row's last message is looked up by: the partner's id as decimal text, null when
	 * no id is set.
	 */
	public String getFacebookid()
	{
		return userId == null ? null : userId.toString();
	}

	/** The user name, so the list's ArrayAdapter filter matches rows by name. */
	@Override
	public String toString()
	{
		return userName == null ? "" : userName;
	}
}
