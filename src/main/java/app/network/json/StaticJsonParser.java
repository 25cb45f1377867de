package app.network.json;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticJsonParser {

	/**
	 * Each instance parses the text given to its own constructor.
	 */
	String jsonText;
	JSONObject jsonObject;

	public StaticJsonParser(String jsonText) {
		this.jsonText = jsonText;
	}

	public JSONObject parse() {
		try {
			jsonObject = new JSONObject(jsonText);
		} catch (JSONException e) {
			e.printStackTrace();
			// Text that is not a JSON object gives an empty object, never an earlier reply's.
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

}
