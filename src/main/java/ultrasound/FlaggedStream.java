/*
 * Extends SessionHandler by optionally marking each built frame with a flag bit.
 */
package ultrasound;

public class FlaggedStream extends SessionHandler {

    public boolean flagged;


    public FlaggedStream(){
        super();
    }

    @Override
    public byte[] buildFrame(int tick) {

        byte[] frame = super.buildFrame(tick);

        if(flagged){
            // Sets bit 0x10 of byte 2, so the parent's frame must have at least three bytes.
            frame[2] |= 0x10;
        }


        return frame;


    }

    public void setFlagged(boolean flagged){

        this.flagged = flagged;

    }

    public boolean isFlagged(){

       return flagged;

    }




}
