package app.probe;

import java.util.HashMap;
import java.util.Map;

public class TransducerProbe extends ProbeSession
{

    public TransducerProbe(Source address)
    {
        super(address);
    }

    // build probe by specified property and selected mode
    @Override
    public Probe getCurrentBeam()
    {
        Probe probe = null;
        if (getProbe() != null)
        {
            int codePos = 0;
            if (getProbe().getBeamCount() > 1)
            {
                Properties.TransducerProperty prop = (Properties.TransducerProperty) getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                if (prop != null && prop instanceof BitTransducer)
                {
                    codePos = ((BitTransducer) prop).getModeIndex();
                }

            }
            probe = getProbe().getBeam(codePos);
        }
        return probe;
    }

    /** Data the link writes: handed to the channel as the transport's data ("socket"). */
    public void applyData(byte[] data) {
        Map<String, Object> update = new HashMap<>();
        update.put("socket", data);
        onUpdate(update);
    }

    /** A command answer the link passes on: handed to the channel as the probe's state ("socket_state"). */
    public void applyPayload(byte[] payload) {
        Map<String, Object> update = new HashMap<>();
        update.put("socket_state", payload);
        onUpdate(update);
    }
}
