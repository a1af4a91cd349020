/*
 * Looks up a device by descriptor; findModule returns null for every input.
 */
package app.probe;

public class ModuleLookup {
  public DeviceBase findModule(String descriptor) {
    return null;
  }
}
