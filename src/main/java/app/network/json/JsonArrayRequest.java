package app.network.json;

import c.a.a.k;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.w.g;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends n<JSONArray> {

	private p.b_2<JSONArray> listener;

	public JsonArrayRequest(String url, p.b_2<JSONArray> listener, p.a_2 errorListener) {
		// Passes method code 1 with the URL and error listener to the base request.
		super(1, url, errorListener);
		this.listener = listener;
	}

	// parses the body as a JSON array, using the charset given in the response headers
	@Override
	protected p<JSONArray> H(k response) {
		try {
			String jsonString = new String(response.a,g.d(response.b));
			// A body that is not a JSON array surfaces as an error result, not as an exception.
			return p.c(new JSONArray(jsonString), g.c(response));
		} catch (UnsupportedEncodingException e) {
			return p.a(new m(e));
		} catch (JSONException je) {
			return p.a(new m(je));
		}
	}

	/**
	 * Hands a successfully parsed array to the listener.
	 */
	@Override
	protected void g(JSONArray response) {
		listener.a(response);
	}
}
