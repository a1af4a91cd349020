/*
 * Reorders raw byte frames; each step returns its input unchanged unless its flag is set.
 */
package ultrasound;

public class BlockTransform {
    public boolean reverseEnabled=false;
    public boolean extractEnabled=false;
    public boolean halveLines=false;
    public int blockSize=512;
    public int lineSize=256;

    /**
     * Block i moves to slot n-1-i. With 1300 bytes and blockSize 512, n is 2, the two blocks swap
     * and the trailing 276 bytes stay zero.
     */
    public byte [] reverseBlocks(byte[] data){
        if(!reverseEnabled){
            return data;
        }
        if(data == null){
            return null;
        }
        if(data.length <= blockSize){
            return data;
        }
        int n = data.length / blockSize;
        byte[] r = new byte[data.length];
        for(int i=0;i<n;i++){
            System.arraycopy(data,i*blockSize,r,(n-1-i)*blockSize,blockSize);
        }
        return r;
    }

    public byte[] extractLines(byte[] vflow, int startLine, int endLine) {
        if (!extractEnabled) {
            return vflow;
        }
        int numLines;//real lines
        int vflowSamples = lineSize;
        numLines = vflow.length / vflowSamples;
        if (halveLines) {
            startLine /= 2;
            endLine /= 2;
        }
        int numFlowLines = endLine - startLine + 1;
        if (numFlowLines <= 0 || numLines < numFlowLines) {
            return vflow;
        }
        byte[] data = new byte[numFlowLines * vflowSamples];
        for (int i = 0; i < numFlowLines; i++) {
            System.arraycopy(vflow, (endLine - startLine - i) * vflowSamples, data, i * vflowSamples, vflowSamples);
        }
        return data;
    }
}
