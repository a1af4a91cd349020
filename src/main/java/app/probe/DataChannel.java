/*
 * Contract that builds a DeviceDescriptor from a string list and a previous descriptor, and closes
 * the channel.
 */
package app.probe;

import java.util.List;

public interface DataChannel {

    public DeviceDescriptor createChannel(List<String> list, DeviceDescriptor oldDescriptor, boolean isSingle, boolean useBind);

    public void close();

}
