/*
 * Holds a SystemInfo in a public config field alongside BaseProcessor.
 */
package app.probe;

public class ConfigHolder extends BaseProcessor {
    public SystemInfo config;
}
