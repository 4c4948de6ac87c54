/*
 * Google Play services client for the phenotype service, built on GmsClient. GmsClient binds using
 * the start action, identifies the interface by its descriptor and calls createServiceInterface to
 * wrap the returned binder. A binder with a local IPhenotypeService in this process yields that
 * object directly; any other non-null binder gets a PhenotypeServiceProxy.
 */
package app.phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class PhenotypeClient extends GmsClient {
	public PhenotypeClient(Context context, Looper looper, ClientSettings settings, GoogleApiClient.ConnectionCallbacks callbacks,
			GoogleApiClient.OnConnectionFailedListener listener) {
		super(context, looper, 51, settings, callbacks, listener);
	}

	@Override
	protected final String getServiceDescriptor() {
		return "com.google.android.gms.phenotype.internal.IPhenotypeService";
	}

	@Override
	protected final String getStartServiceAction() {
		return "com.google.android.gms.phenotype.service.START";
	}

	@Override
	public final int getMinApkVersion() {
		return 11925000;
	}

	@Override
	protected final IInterface createServiceInterface(IBinder binder) {
		// A null binder yields null rather than a proxy.
		if (binder == null)
			return null;

		// This descriptor must equal the one getServiceDescriptor() returns, or a local instance is never found.
		IInterface localInterface = binder
				.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
		if (localInterface instanceof IPhenotypeService) {
			return (IPhenotypeService) localInterface;
		} else {
			return new PhenotypeServiceProxy(binder);
		}
	}
}
