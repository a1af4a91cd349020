package app.model;

import android.util.Log;

import com.calnozo.wirelessusg4.ReportBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge
{
	// Dispatches a JSON command ({"Function", "Param"}) to the report bridge.
	public static void dispatch(String jsonObj)
	{
		String param = null;
		String func = null;
		try
		{
			JSONObject json = new JSONObject(jsonObj);
			Log.d("-------->", "JsComm: " + json);
			func = json.getString("Function");
			param = json.getString("Param");
			Log.d("-------->", "JsComm: " + param);
		} catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}
		// When parsing fails, the command is logged and ignored.
		switch (func)
		{
			// Any other Function value is ignored.
			case "saveReport":
				ReportBridge.getInstance().saveReport(param);
				break;
			case "loadImage":
				ReportBridge.getInstance().loadRawImage();
				break;
		}
	}

	// Logs a call made from the app to the report page with its arguments.
	public static void logCall(String func, String[] params)
	{
		Log.d("-------->", "JsCall: " + func + " " + params.length + " param(s)");
	}

	public static JSONObject buildJsonObject(String key, String[] params)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("Function", key);
			// Arrays of any other length produce an object holding only Function.
			if (params.length == 1)
			{
				json.put("Param", params[0]);

			} else if (params.length == 2)
			{
				json.put("Param1", params[0]);
				json.put("Param2", params[1]);

			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	public static String buildJsonString(String key, String[] params)
	{
		// Values are quoted and escaped into the text. Any length other than 1 or 2 returns null.
		if (params.length == 1)
		{
			return "{" + "\"Function\":" + "\"" + key + "\"" + "," + "\"Param\":" + JSONObject.quote(params[0]) + "}";
		} else if (params.length == 2)
		{
			return "{" + "\"Function\":" + "\"" + key + "\"" + "," + "\"Param1\":" + JSONObject.quote(params[0]) + "," + "\"Param2\":" + JSONObject.quote(params[1]) + "}";
		}
		return null;
	}
}
