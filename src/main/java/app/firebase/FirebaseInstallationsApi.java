package app.firebase;

import com.google.android.gms.tasks.Task;

import com.google.firebase.installations.InstallationTokenResult;

public interface FirebaseInstallationsApi {
	/**
	 * Both methods return Task results. The only input is the refresh flag.
	 */
	Task<InstallationTokenResult> getToken(boolean refresh);

	Task<String> getId();
}
