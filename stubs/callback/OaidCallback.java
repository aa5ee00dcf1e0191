// Stand-in for the OAID SDK's callback: it receives the device's OAID.
package callback;

public interface OaidCallback {
    void onOaid(String oaid);
}
