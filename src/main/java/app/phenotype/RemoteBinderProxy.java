/*
 * Minimal IInterface that keeps the binder and descriptor given to its protected constructor;
 * asBinder hands back that binder.
 */
package app.phenotype;

import android.os.IBinder;
import android.os.IInterface;

public class RemoteBinderProxy implements IInterface {
	private final IBinder binder;
	private final String descriptor;

	protected RemoteBinderProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}
}
