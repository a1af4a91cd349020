/*
 * Chooses which transport SettingGroup applies by reading a byte from the transducer property when
 * that property is a BitTransducer. A value of 15 selects TRANS_A, falling back to TRANS_DEFAULT
 * only when no TRANS_A group exists. The values 7, 11, 3, 13, 5, 9 and 1 select TRANS_B through
 * TRANS_H in that order, with no fallback. Any other value, or a transducer that is not a
 * BitTransducer, yields null.
 */
package app.probe;

public class TransducerSelector extends TransportConfig {
    // Picks the transport settings that match the transducer's bit pattern
    @Override
    public SettingGroup group() {
        Properties.TransducerProperty transducer = (Properties.TransducerProperty)getItem(DeviceBase.SystemItem.TRANSDUCER.toString());
        transducer.getValue5();
        if(transducer instanceof BitTransducer) {
            byte bits = ((BitTransducer) transducer).readBits();
            if(bits == 15) {
                SettingGroup g = getGroup(TransportMode.TRANS_A.toString());
                if(g == null)
                    g = getGroup(TransportMode.TRANS_DEFAULT.toString());
                return g;
            }
            else if(bits == 7)
                return getGroup(TransportMode.TRANS_B.toString());
            else if(bits == 11)
                return getGroup(TransportMode.TRANS_C.toString());
            else if(bits == 3)
                return getGroup(TransportMode.TRANS_D.toString());
            else if(bits == 13)
                return getGroup(TransportMode.TRANS_E.toString());
            else if(bits == 5)
                return getGroup(TransportMode.TRANS_F.toString());
            else if(bits == 9)
                return getGroup(TransportMode.TRANS_G.toString());
            else if(bits == 1)
                return getGroup(TransportMode.TRANS_H.toString());
        }

        return null;
    }
}
