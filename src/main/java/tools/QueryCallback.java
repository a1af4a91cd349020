package tools;

import org.dcm4che3.data.Attributes;

/**
 * Receives what a FindClient query returns: one onReceived per matching entry, then one with null
 * once the query has ended. Failures go to onError instead. Calls come on the querying thread.
 */
public interface QueryCallback {
    void onReceived(Attributes attributes);

    void onError(Exception e);
}
