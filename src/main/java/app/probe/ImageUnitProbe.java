package app.probe;

/** Session whose unit count comes from the image-unit checker setting. */
public class ImageUnitProbe extends ProbeSessionBase implements ChangeListener, SessionConfig.SessionListener, Source.DataProvider {

    public ImageUnitProbe(Source channel) {
        super(channel);
    }

    @Override
    public DeviceBase createResult(String deviceId) {
        return buildResult(deviceId, resolveUnitCount());
    }

    /**
     * A configured count is used only when exactly one is set. An empty list or several counts
     * fall back to defaultCount.
     */
    @Override
    public int resolveUnitCount() {
        ImageUnitParam param = (ImageUnitParam) registry.get(DeviceBase.SystemItem.IMAGEUNITCHECKER.toString());
        int count = defaultCount;
        if (param.getUnitCounts().size() == 1) {
            count = param.getUnitCounts().get(0);
        }
        return count;
    }

    @Override
    public void setConfig(ModuleRegistry moduleRegistry) {
        super.setConfig(moduleRegistry);
    }

    @Override
    public void attachListener(SessionConfig sessionConfig) {
        // Replaces any listener the config already had with this session.
        this.config = sessionConfig;
        sessionConfig.listener = this;
    }



}
