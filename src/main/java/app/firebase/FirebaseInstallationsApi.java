package app.firebase;

import com.google.firebase.installations.g_2;

import f8.i_2;

public interface FirebaseInstallationsApi {
	/**
	 * Both methods return i_2 results. The only input is the refresh flag.
	 */
	i_2<g_2> getToken(boolean refresh);

	i_2<String> getId();
}
