/*
 * Pairs a set of DICOM attributes with a selection flag.
 */
package app.ui.adapter;

import org.dcm4che3.data.Attributes;

public class DicomEntry {
    public Attributes attributes;
    public boolean selected;
}
