/*
 * Declares three methods with no implementation: reset, a boolean flag() query and release.
 */
package app.probe;

public interface ProbeListener {
    void reset();

    boolean flag();

    void release();

}
