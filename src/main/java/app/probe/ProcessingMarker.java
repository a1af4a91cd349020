/*
 * Declares ProcessingMarker, an empty public class with no members.
 */
package app.probe;

public class ProcessingMarker {

}
