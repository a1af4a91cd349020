/*
 * Session whose property lookups use a unit count taken from the stored image-unit checker module
 * rather than a fixed number. getProperty passes getCount's result to the inherited getPropertyAt,
 * and setChannel stores the config and registers this session as its observer.
 */
package app.probe;

/** Session whose unit count comes from the image-unit checker setting. */
public class ImageUnitProbe extends ProbeSession implements ChangeListener, SessionConfig.Observer, Source.DataProvider {

    public ImageUnitProbe(Source channel) {
        super(channel);
    }

    @Override
    public DeviceBase getProperty(String deviceId) {
        return getPropertyAt(deviceId, getCount());
    }

    @Override
    public int getCount() {
        ImageUnitParam param = (ImageUnitParam) store.getModule(DeviceBase.SystemItem.IMAGEUNITCHECKER.toString());
        int count = defaultCount;
        // A single configured count replaces defaultCount; an empty list or several counts keep
        // the default.
        if (param.getUnitCounts().size() == 1) {
            count = param.getUnitCounts().get(0);
        }
        return count;
    }

    @Override
    public void setStore(SessionFactory moduleRegistry) {
        super.setStore(moduleRegistry);
    }

    @Override
    public void setChannel(SessionConfig sessionConfig) {
        this.channel = sessionConfig;
        sessionConfig.observer = this;
    }



}
