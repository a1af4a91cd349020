/*
 * Keeps one FrameProcessor per wavelength entry and sends each frame to the processor picked by
 * the frame id. A frame whose id has no processor comes back unchanged. process runs
 * combineFrames. processWithOptions takes the same path unless the chank flag is set; in that case
 * it may run processFrame first and then returns combineFramesWithGain. apply forwards its
 * arguments to processWithOptions in order, so the Compounder call reaches the same routing.
 */
package app.probe;

public class MultiChannelFilter implements ByteFilter, Compounder {

    public FrameProcessor[] filters;
    public boolean bypass;

    public MultiChannelFilter(int lins, int smps, float swp, float angle, float rate, float[] wavelength, float sos, float foc, boolean bypassFilter) {
        super();

        // Index n serves frame id n; an empty wavelength array leaves every id out of range, so
        // all frames pass through.
        filters = new FrameProcessor[wavelength.length];
        for (int n = 0; n < wavelength.length; n++) {
            FrameProcessor flt = new FrameProcessor(lins, smps, swp, angle, rate, wavelength[n], sos, foc, bypassFilter);

            filters[n] = flt;
        }
        bypass = bypassFilter;
    }

    public MultiChannelFilter(int lins, int smps, float swp, float angle, float rate, float[] wavelength, float sos) {
        super();
        filters = new FrameProcessor[wavelength.length];
        for (int n = 0; n < wavelength.length; n++) {
            FrameProcessor flt = new FrameProcessor(lins, smps, swp, angle, rate, wavelength[n], sos);

            filters[n] = flt;
        }
        // This constructor never enables bypass, and its processors are built without the focus
        // and bypass arguments.
        bypass = false;
    }

    @Override
    public byte[] process(byte[] languageFrame, float ddAngle, int frId, String name) {
        byte[] ret;
        // Negative ids and ids at or past the length return the input array itself. With three
        // wavelengths, frId 3 or -1 takes this branch.
        if (frId < 0 || frId >= filters.length) {
            ret = languageFrame;
        } else {
            FrameProcessor filter = filters[frId];
            ret = filter.combineFrames(languageFrame, ddAngle);
        }

        return ret;
    }

    @Override
    public byte[] processWithOptions(byte[] languageFrame, float ddAngle, int frId, String name,
                                     boolean surface,
                                     boolean chank, float dataInLogSco, float dataLogNormSca) {
        byte[] ret;
        // Without chank the call drops surface and both float values and behaves exactly like
        // process.
        if (!chank) {
            ret = process(languageFrame, ddAngle, frId, name);
        } else {
            if (frId < 0 || frId >= filters.length) {
                ret = languageFrame;
            } else {
                FrameProcessor filter = filters[frId];
                // A zero steering angle skips processFrame, so only combineFramesWithGain runs on
                // the frame.
                if (ddAngle != 0.0f) {
                    filter.processFrame(languageFrame, ddAngle);
                }
                ret = filter.combineFramesWithGain(languageFrame, ddAngle, surface, chank, dataInLogSco, dataLogNormSca);
            }
        }
        return ret;
    }


    /** A device whose one geometry serves every mode sets the filter itself as its compounder. */
    @Override
    public byte[] apply(byte[] frame, float steer, int zoom, String mode, boolean compound, boolean biopsy,
                        float needleOffset, float needleLimit) {
        // compound lands in surface and biopsy in chank, so only the biopsy flag selects the gain
        // path; needleOffset and needleLimit become the two float values.
        return processWithOptions(frame, steer, zoom, mode, compound, biopsy, needleOffset, needleLimit);
    }
}
