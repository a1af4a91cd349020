package ultrasound;

import android.renderscript.RenderScript;

/**
 * Keeps the RenderScript context DeviceHub creates for the image codec.
 */
public class RenderScriptHolder {

    public RenderScript renderScript;

    public RenderScriptHolder(RenderScript renderScript) {
        this.renderScript = renderScript;
    }
}
