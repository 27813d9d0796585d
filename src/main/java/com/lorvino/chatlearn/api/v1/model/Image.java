/*
 * Fills an image record from a JSON object, setting only the keys present, so a missing key keeps
 * 0 or null; link is the only field with a getter.
 */
package com.lorvino.chatlearn.api.v1.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Image {
	
	int id;
	int user_id;
	String link;
	String name;
	@SuppressWarnings("unused")
	int orientation;

	public Image(JSONObject j) throws JSONException { fromJSON(j); }

	public void fromJSON(JSONObject j) throws JSONException {
		if (j.has("id"))			id = j.getInt("id");
		// user_id and orientation arrive as text and are parsed, so a non-numeric value throws
		// NumberFormatException.
		if (j.has("user_id") && !j.isNull("user_id"))	user_id = Integer.parseInt(j.getString("user_id"));
		if (j.has("link")) 			link = j.getString("link");
		if (j.has("name")) 			name = j.getString("name");
		if (j.has("orientation")) 	orientation = Integer.parseInt(j.getString("orientation"));
	}
	
	public String link(){ return link; }

}
