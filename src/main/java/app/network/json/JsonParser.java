package app.network.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Static fields: every instance shares the last text given to any constructor.
	 */
	private static String jsonText;
	private static JSONObject jsonObject;

	public JsonParser(String jsonText) {
		JsonParser.jsonText = jsonText;
	}

	public JSONObject parse() {
		try {
			jsonObject = new JSONObject(jsonText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

}
