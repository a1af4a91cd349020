package app.probe;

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


}
