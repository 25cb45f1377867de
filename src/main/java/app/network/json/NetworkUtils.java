/*
 * Reports whether the device has an active network that is both available and connected, read from
 * the system ConnectivityManager.
 */
package app.network.json;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
	}

}
