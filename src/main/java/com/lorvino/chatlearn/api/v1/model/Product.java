package com.lorvino.chatlearn.api.v1.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A translation product the user has bought, as the server lists it in the preferences:
 * {"product","start","end","trial"}. start and end have the form Purchase sends them in,
 * DateTime's "yyyy-MM-dd HH:mm:ss".
 */
public class Product
{
	private String product;
	private DateTime start;
	private DateTime end;
	private boolean trial;

	/**
	 * end is required. A missing start is read as null, a missing trial as false. Dates that do not
	 * parse throw JSONException.
	 */
	public Product(JSONObject j) throws JSONException
	{
		product = j.isNull("product") ? null : j.getString("product");
		start = j.isNull("start") ? null : parseDate(j.getString("start"));
		end = parseDate(j.getString("end"));
		trial = "1".equals(j.optString("trial"));
	}

	/** True for the free trial, false for a paid product. */
	public boolean trial() { return trial; }

	/** When the product stops working. */
	public DateTime end() { return end; }

	/** The same object the constructor reads, so Keys can store a product as text. */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject j = new JSONObject();
		j.put("product", product == null ? JSONObject.NULL : product);
		j.put("start", start == null ? JSONObject.NULL : start.toString());
		j.put("end", end.toString());
		j.put("trial", trial ? "1" : "0");
		return j;
	}

	private static DateTime parseDate(String text) throws JSONException
	{
		try
		{
			return DateTime.byString(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new JSONException("bad date: " + text);
		}
	}
}
