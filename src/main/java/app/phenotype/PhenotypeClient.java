package app.phenotype;

import a7.f_2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import e7.d_2;
import e7.g_2;

public final class PhenotypeClient extends g_2 {
	public PhenotypeClient(Context context, Looper looper, d_2 settings, f_2.a_2 callbacks,
			f_2.b_2 listener) {
		super(context, looper, 51, settings, callbacks, listener);
	}

	@Override
	protected final String E() {
		return "com.google.android.gms.phenotype.internal.IPhenotypeService";
	}

	@Override
	protected final String F() {
		return "com.google.android.gms.phenotype.service.START";
	}

	@Override
	public final int k() {
		return 11925000;
	}

	/**
	 * Returns null for a null binder. A same-process service yields its local interface directly,
	 * while a remote one is wrapped in a proxy.
	 */
	@Override
	protected final IInterface s(IBinder binder) {
		if (binder == null)
			return null;

		// This descriptor must equal the one E() returns, or a local instance is never found.
		IInterface localInterface = binder
				.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
		if (localInterface instanceof IPhenotypeService) {
			return (IPhenotypeService) localInterface;
		} else {
			return new PhenotypeServiceProxy(binder);
		}
	}
}
