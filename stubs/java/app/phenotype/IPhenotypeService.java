// Stand-in for the remote interface of Google Play services' Phenotype service, which no served
// library holds: the type that app/phenotype/PhenotypeClient hands its binder out as.
package app.phenotype;

import android.os.IInterface;

public interface IPhenotypeService extends IInterface {
}
