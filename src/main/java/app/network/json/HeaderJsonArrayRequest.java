package app.network.json;

import c.a.a.k;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.w.g;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class HeaderJsonArrayRequest extends n<JSONArray> {

	private p.b_2<JSONArray> listener;
	private Map<String, String> headers;

	/**
	 * Raw Map is stored as given; the same map is returned as the request headers.
	 */
	public HeaderJsonArrayRequest(String url, p.b_2<JSONArray> listener, p.a_2 errorListener, Map headers) {
		// Passes method code 1 with the URL and error listener to the base request.
		super(1, url, errorListener);
		this.listener = listener;
		this.headers = headers;
	}

	// parses the body as a JSON array, using the charset given in the response headers
	@Override
	protected p<JSONArray> H(k response) {
		try {
			String jsonString = new String(response.a,g.d(response.b));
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

	/**
	 * Returns the stored map itself, so later changes to it show in the request.
	 */
	@Override
	protected Map<String, String> q() {
		return headers;
	}
}
