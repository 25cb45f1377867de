package app.network.json;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticJsonParser {

	/**
	 * Static fields: every instance shares the last text given to any constructor.
	 */
	static String jsonText;
	static JSONObject jsonObject;

	public StaticJsonParser(String jsonText) {
		StaticJsonParser.jsonText = jsonText;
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
