/*
 * Gson model for the inner object of an error body, holding its message.
 */
package com.lorvino.chatlearn.api.v1;

import com.google.gson.annotations.SerializedName;

public class JError
{
	@SerializedName("message")
	public String message;
};
