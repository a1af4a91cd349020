/*
 * One listed path with its patient record and selection flag.
 */
package app.ui.adapter;

import app.model.PatientRecord;

public class PathItem {
    public PatientRecord meta;
    public String path;
    public boolean selected;
}
