package dicom;

import tools.QueryCallback;

/**
 * A QueryCallback whose failures arrive as onFailed, the form MainActivity implements.
 */
public interface DicomCallback extends QueryCallback {
    void onFailed(Exception ex);

    @Override
    default void onError(Exception e) {
        onFailed(e);
    }
}
