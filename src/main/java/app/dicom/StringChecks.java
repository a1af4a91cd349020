package app.dicom;

/**
 * Checks of the text typed into the DICOM settings.
 */
public class StringChecks {
    /**
     * An IPv4 address: four numbers of 0 to 255 joined by dots, e.g. "192.168.1.20".
     */
    public static boolean isValidAddress(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
