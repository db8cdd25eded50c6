/*
 * Reads org.json values as strings. checkHaveError copies code and message from a nested "error"
 * object into a BaseObjJson. getDataJson returns a key's value or a fallback, and turns a literal
 * "null" into an empty string.
 */
package com.galvevik.sdk.core.control;

import android.text.TextUtils;

import com.galvevik.sdk.core.model.BaseObjJson;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	public JsonParser() 
	{
		
	}
	public BaseObjJson checkHaveError(JSONObject jobj)
	{
		BaseObjJson baseResBean = new BaseObjJson();
		JSONObject jerr;
		// When there is no "error" key or the object is null, the returned BaseObjJson keeps its
		// default fields.
		if(jobj != null && jobj.has("error"))
		{
			try {
				jerr = jobj.getJSONObject("error");
				
				baseResBean.code = getDataJson(jerr, "code");
				
				baseResBean.message = getDataJson(jerr, "message");
				
			} catch (JSONException e) {
				System.err.println(e.getMessage());
			}
			
		}
		return baseResBean;
	}
	
	public static String getDataJson(JSONObject jObject, String key)
    {
		return getDataJson(jObject, key, "");
    }
	
	public static String getDataJson(JSONObject jObject, String key, String defaultValue)
    {
        if (TextUtils.isEmpty(key) || jObject == null || !jObject.has(key))
        {
            return defaultValue;
        }
        else
        {
            try
            {
            	// A JSON null read through getString becomes "null". It maps to "" rather than to
            	// defaultValue.
            	if("null".equals(jObject.getString(key)))
            	{
            		return "";
            	}
            	return jObject.getString(key);
            }
            catch (JSONException e)
            {
                return defaultValue;
            }
        }
    }
}
