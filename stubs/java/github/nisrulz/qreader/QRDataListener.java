// Stand-in for the QR reader library (github.nisrulz:qreader), which no served repository holds:
// the callback that receives a decoded QR text.
package github.nisrulz.qreader;

public interface QRDataListener {
    void onDetected(String data);
}
