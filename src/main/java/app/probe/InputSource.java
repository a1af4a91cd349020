package app.probe;

/** The USB transport of a device: ProbeSession3 over the device's PrinterModel, its table. */
public class InputSource extends ProbeSession3 {
    public void setTable(PrinterModel table) {
        attachConnection(table);
    }
}
