// Stands in for org.dcm4che3.tool.findscu.FindSCU of the dcm4che3 tools: here only its
// information models, each naming the SOP class a C-FIND is sent under.
package org.dcm4che3.tool.findscu;

import org.dcm4che3.data.UID;

public class FindSCU {
    public enum InformationModel {
        MWL(UID.ModalityWorklistInformationModelFind);

        public final String cuid;

        InformationModel(String cuid) {
            this.cuid = cuid;
        }
    }
}
