// Stands in for org.dcm4che3.data.VR of the dcm4che3 library (no registry here serves it):
// the DICOM value representations, with what an encoder needs to know of each.
package org.dcm4che3.data;

public enum VR {
    AE(8, ' ', true), AS(8, ' ', true), AT(8, 0, false), CS(8, ' ', true), DA(8, ' ', true),
    DS(8, ' ', true), DT(8, ' ', true), FD(8, 0, false), FL(8, 0, false), IS(8, ' ', true),
    LO(8, ' ', true), LT(8, ' ', true), OB(12, 0, false), OD(12, 0, false), OF(12, 0, false),
    OL(12, 0, false), OW(12, 0, false), PN(8, ' ', true), SH(8, ' ', true), SL(8, 0, false),
    SQ(12, 0, false), SS(8, 0, false), ST(8, ' ', true), TM(8, ' ', true), UC(12, ' ', true),
    UI(8, 0, true), UL(8, 0, false), UN(12, 0, false), UR(12, ' ', true), US(8, 0, false),
    UT(12, ' ', true);

    private final int headerLength;
    private final int paddingByte;
    private final boolean stringType;

    VR(int headerLength, int paddingByte, boolean stringType) {
        this.headerLength = headerLength;
        this.paddingByte = paddingByte;
        this.stringType = stringType;
    }

    /** The two letters as one big-endian 16-bit number, as explicit VR encodings write them. */
    public int code() {
        return name().charAt(0) << 8 | name().charAt(1);
    }

    /** 8 for a 2-byte length field in explicit VR, 12 for a 4-byte one. */
    public int headerLength() {
        return headerLength;
    }

    public int paddingByte() {
        return paddingByte;
    }

    public boolean isStringType() {
        return stringType;
    }

    /** Whether a string of this VR holds one value only, so a backslash is text, not a separator. */
    public boolean isSingleValued() {
        return this == LT || this == ST || this == UT || this == UR;
    }

    public static VR valueOf(int code) {
        for (VR vr : values()) {
            if (vr.code() == code) {
                return vr;
            }
        }
        return UN;
    }
}
