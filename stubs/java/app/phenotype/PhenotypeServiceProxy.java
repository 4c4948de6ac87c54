// Stand-in for the proxy of Google Play services' Phenotype service, which no served library
// holds: it wraps a remote binder as an IPhenotypeService.
package app.phenotype;

import android.os.IBinder;

class PhenotypeServiceProxy extends RemoteBinderProxy implements IPhenotypeService {
    PhenotypeServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
