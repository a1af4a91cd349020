package network;

/**
 * The outcome of a DICOM exchange as MainActivity shows it: a status with its error code and
 * message (0 is success), or the counts of a batch of sends.
 */
public class ConnectResult {
    public int status;
    public int errorCode;
    public String errorMessage = "";
    public int total;
    public int succeeded;
    public int failed;
}
