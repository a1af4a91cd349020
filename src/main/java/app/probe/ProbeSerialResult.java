/*
 * Result node holding a probe serial string and a flag byte. create gives it the PROBE_SN label
 * and an empty value, and updateValue notifies the attached layout only for non-empty values on an
 * active, non-visible node.
 */
package app.probe;

// Serial-number leaf node.
public class ProbeSerialResult extends ResultNode {
    public String value;
    public byte flag;
    public String deviceName;
    public byte kind;

    public ProbeSerialResult() {
        super();
    }

    /**
     * isTop becomes active and isExpert becomes visible; together they decide whether updateValue
     * notifies the layout.
     */
    public static ProbeSerialResult create(boolean isTop, boolean isExpert) {
        ProbeSerialResult bean = new ProbeSerialResult();
        bean.label = DeviceBase.WifiSetting.PROBE_SN.toString();
        bean.active = isTop;
        bean.visible = isExpert;
        bean.flag = (byte) 0;
        bean.value = "";
        return bean;
    }

    public String getSerialValue() {
        return this.value;
    }

    public byte getFlag() {
        return this.flag;
    }

    public void setValue(String value) {
        updateValue(value, (byte) 0);
    }

    public void updateValue(String value, byte flag) {
        this.value = value;
        this.flag = flag;
        // An empty string is stored with its flag but skips reset and notification, and a null
        // value throws NullPointerException here after both fields were already assigned.
        if (!value.isEmpty()) {
            reset();
            if (active && !visible && super.layout != null) {
                super.layout.onChanged(this);
            }
        }
    }
}
