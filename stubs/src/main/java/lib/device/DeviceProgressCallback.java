// Replacement of the maker's framework, written for this project.
package lib.device;

/**
 * Receives the progress texts of a device operation (e.g. "insert the card") for the operator.
 */
public interface DeviceProgressCallback {

    void onProgressMessage(String as_message);
}
