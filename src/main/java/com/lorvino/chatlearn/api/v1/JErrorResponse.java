/*
 * Gson model for an error body whose "error" key holds a JError.
 */
package com.lorvino.chatlearn.api.v1;

import com.google.gson.annotations.SerializedName;

public class JErrorResponse
{
	@SerializedName("error")
	public JError error;
}
