package app.network.json;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends Request<JSONArray> {

	private Response.Listener<JSONArray> listener;

	public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		// Passes the POST method with the URL and error listener to the base request.
		super(Method.POST, url, errorListener);
		this.listener = listener;
	}

	// parses the body as a JSON array, using the charset given in the response headers
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
			// A body that is not a JSON array surfaces as an error result, not as an exception.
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
}
