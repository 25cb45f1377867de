package app.network.json;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class HeaderJsonArrayRequest extends Request<JSONArray> {

	private Response.Listener<JSONArray> listener;
	private Map<String, String> params;

	/**
	 * Raw Map is stored as given; the same map is returned as the request parameters.
	 */
	public HeaderJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, Map params) {
		// Passes the POST method with the URL and error listener to the base request.
		super(Method.POST, url, errorListener);
		this.listener = listener;
		this.params = params;
	}

	// parses the body as a JSON array, using the charset given in the response headers
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	/**
	 * Hands a successfully parsed array to the listener.
	 */
	@Override
	protected void deliverResponse(JSONArray response) {
		listener.onResponse(response);
	}

	/**
	 * Returns the stored map itself, so later changes to it show in the request.
	 */
	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
