package app.probe;

public class ByteInterleaver implements PayloadCodec {
    public  int rows;
    public  int blockSize;
    public boolean enabled ;

    public  int reverseBlockSize;
    public boolean reverseEnabled;

    /**
     * INSTANCE is shared and mutable. Calling configureShuffle or configureReverse on it changes
     * the behaviour for every user.
     */
    public static final ByteInterleaver INSTANCE = new ByteInterleaver();

    // reverses the order of the first "rows" blocks of blockSize bytes
    @Override
    public byte[] encode(byte[] input)   {
        // The flag is checked first, so a disabled codec passes even null through. Input no longer
        // than blockSize, or shorter than rows blocks, comes back as the same array.
        if( !enabled){
            return input;
        }
        if(null == input){
            return null;
        }
        if( input.length <= blockSize || input.length < rows * blockSize){
            return input;
        }
        // Bytes past rows*blockSize keep their place. Example with rows 3, block 2: "abcdefg"
        // becomes "efcdabg".
        final byte[] result = new byte[input.length];
        System.arraycopy(input, rows * blockSize, result, rows * blockSize, input.length - rows * blockSize);

        for(int i=0; i< rows; ++i){
            System.arraycopy(input, i*blockSize, result, (rows -1-i)*blockSize, blockSize);
        }
        return result;
    }

    // reverses the order of all whole blocks of reverseBlockSize bytes
    @Override
    public byte[] decode(byte[] input){
        if( !reverseEnabled){
            return input;
        }
        // This local shadows the rows field. Null input or a zero reverseBlockSize throws here. A
        // trailing partial block keeps its place at the end.
        final  int rows = input.length / reverseBlockSize;
        final byte[] result = new byte[input.length];
        System.arraycopy(input, rows * reverseBlockSize, result, rows * reverseBlockSize, input.length - rows * reverseBlockSize);
        for(int i=0; i<rows; ++i){
            System.arraycopy(input, (rows-1-i)*reverseBlockSize,
                    result, i*reverseBlockSize, reverseBlockSize);
        }
        return result;
    }

    public void configureShuffle(boolean enabled, int rows, int blockSize){
        this.enabled = enabled;
        this.rows = rows;
        this.blockSize = blockSize;
    }

    public void configureReverse( boolean enabled, int reverseBlockSize) {
        this.reverseEnabled = enabled;
        this.reverseBlockSize = reverseBlockSize;
    }
}
