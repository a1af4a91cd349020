// Stands in for a PACS, the host this machine lacks: a DICOM node on 127.0.0.1 that answers
// verification (C-ECHO), answers modality worklist queries (C-FIND) from the entries of a data
// file, filtered by the query's keys, and keeps the images sent to it (C-STORE) as files.
// It accepts any called AE title. Run alone:
//     java -cp target/classes pacs.PacsServer [port] [worklist file] [storage folder]
// (defaults 11112, stubs/pacs/worklist.txt, target/pacs-store).
package pacs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.PresentationContext;

public class PacsServer {
    public static final int DEFAULT_PORT = 11112;
    private static final List<String> PLAIN_SYNTAXES =
            Arrays.asList(UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian);

    private final int port;
    private final List<Attributes> worklist;
    private final File storeDir;
    private ServerSocket server;
    private Thread acceptThread;

    public PacsServer(int port, File worklistFile, File storeDir) throws IOException {
        this.port = port;
        this.worklist = readWorklist(worklistFile);
        this.storeDir = storeDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File worklistFile = new File(args.length > 1 ? args[1] : "stubs/pacs/worklist.txt");
        File storeDir = new File(args.length > 2 ? args[2] : "target/pacs-store");
        PacsServer pacs = new PacsServer(port, worklistFile, storeDir);
        pacs.start();
        System.out.println("PACS stand-in on 127.0.0.1:" + port + ", " + pacs.worklist.size()
                + " worklist entries from " + worklistFile + ", storing into " + storeDir);
        pacs.acceptThread.join();
    }

    public void start() throws IOException {
        storeDir.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(this::acceptLoop, "pacs-accept");
        acceptThread.start();
    }

    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptThread.join(5000);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket sock = server.accept();
                new Thread(() -> serve(sock), "pacs-association").start();
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }
    }

    private void serve(Socket sock) {
        try {
            sock.setSoTimeout(30000);
            Association as = Association.accept(sock);
            as.accept(answer(as));
            Dimse rq;
            while ((rq = as.readDimse()) != null) {
                Attributes cmd = rq.getCommand();
                int msgId = cmd.getInt(Tag.MessageID, 0);
                String cuid = cmd.getString(Tag.AffectedSOPClassUID);
                switch (rq.getCommandField()) {
                    case Dimse.C_ECHO_RQ:
                        as.write(rq.getPCID(), response(Dimse.C_ECHO_RSP, cuid, msgId, Status.Success), null);
                        break;
                    case Dimse.C_FIND_RQ:
                        for (Attributes match : find(rq.getDataset())) {
                            as.write(rq.getPCID(), response(Dimse.C_FIND_RSP, cuid, msgId, Status.Pending), match);
                        }
                        as.write(rq.getPCID(), response(Dimse.C_FIND_RSP, cuid, msgId, Status.Success), null);
                        break;
                    case Dimse.C_STORE_RQ:
                        String iuid = cmd.getString(Tag.AffectedSOPInstanceUID);
                        store(cuid, iuid, as.getTransferSyntax(rq.getPCID()), rq.getDataset());
                        Attributes rsp = response(Dimse.C_STORE_RSP, cuid, msgId, Status.Success);
                        rsp.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
                        as.write(rq.getPCID(), rsp, null);
                        break;
                    default:
                        as.write(rq.getPCID(), response(rq.getCommandField() | 0x8000, cuid, msgId,
                                Status.UnrecognizedOperation), null);
                }
            }
        } catch (IOException e) {
            System.err.println("PACS stand-in: association ended: " + e);
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Accepts verification, worklist find and every storage class proposed; find and verify take
     * little endian transfer syntaxes, storage takes the first proposed, as the file is kept as sent.
     */
    private static AAssociateAC answer(Association as) {
        AAssociateAC ac = new AAssociateAC();
        for (PresentationContext pc : as.getAAssociateRQ().getPresentationContexts()) {
            String as1 = pc.getAbstractSyntax();
            boolean storage = as1.startsWith("1.2.840.10008.5.1.4.1.1.");
            String ts = null;
            for (String proposed : pc.getTransferSyntaxes()) {
                if (ts == null && (storage || PLAIN_SYNTAXES.contains(proposed))) {
                    ts = proposed;
                }
            }
            if (!storage && !UID.Verification.equals(as1) && !UID.ModalityWorklistInformationModelFind.equals(as1)) {
                ac.addPresentationContext(new PresentationContext(pc.getPCID(),
                        PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED, pc.getTransferSyntax()));
            } else if (ts == null) {
                ac.addPresentationContext(new PresentationContext(pc.getPCID(),
                        PresentationContext.TRANSFER_SYNTAX_NOT_SUPPORTED, pc.getTransferSyntax()));
            } else {
                ac.addPresentationContext(new PresentationContext(pc.getPCID(), PresentationContext.ACCEPTANCE, ts));
            }
        }
        return ac;
    }

    private static Attributes response(int field, String cuid, int msgId, int status) {
        Attributes rsp = Association.command(field, cuid, Tag.MessageIDBeingRespondedTo, msgId);
        rsp.setInt(Tag.Status, VR.US, status);
        return rsp;
    }

    private void store(String cuid, String iuid, String tsuid, Attributes data) throws IOException {
        Attributes fmi = new Attributes();
        fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        fmi.setString(Tag.ImplementationClassUID, VR.UI, org.dcm4che3.net.pdu.AAssociateRQAC.IMPL_CLASS_UID);
        try (DicomOutputStream out = new DicomOutputStream(new File(storeDir, iuid + ".dcm"))) {
            out.writeDataset(fmi, data);
        }
    }

    /** The entries matching every non-empty key, each holding just the keys asked for. */
    private List<Attributes> find(Attributes keys) {
        List<Attributes> matches = new ArrayList<Attributes>();
        for (Attributes entry : worklist) {
            if (matches(keys, entry)) {
                matches.add(returnKeys(keys, entry));
            }
        }
        return matches;
    }

    private static boolean matches(Attributes keys, Attributes entry) {
        for (int tag : keys.tags()) {
            Object key = keys.getValue(tag);
            if (key instanceof Sequence) {
                Sequence items = (Sequence) key;
                if (items.isEmpty() || items.get(0).isEmpty()) {
                    continue;
                }
                boolean any = false;
                Sequence entryItems = entry.getSequence(tag);
                for (int i = 0; entryItems != null && i < entryItems.size() && !any; i++) {
                    any = matches(items.get(0), entryItems.get(i));
                }
                if (!any) {
                    return false;
                }
            } else if (key instanceof String && !((String) key).isEmpty() && !"*".equals(key)
                    && !matches((String) key, keys.getVR(tag), entry.getString(tag))) {
                return false;
            }
        }
        return true;
    }

    /**
     * PS3.4 C.2.2.2: a date or time with "-" is a range (either end may be open), "*" and "?"
     * are wildcards, anything else must be equal; names compare without regard to case.
     */
    private static boolean matches(String key, VR vr, String value) {
        if (value == null) {
            return false;
        }
        if ((vr == VR.DA || vr == VR.TM || vr == VR.DT) && key.contains("-")) {
            String from = key.substring(0, key.indexOf('-'));
            String to = key.substring(key.indexOf('-') + 1);
            return (from.isEmpty() || value.compareTo(from) >= 0) && (to.isEmpty() || value.compareTo(to) <= 0);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : key.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), vr == VR.PN ? Pattern.CASE_INSENSITIVE : 0).matcher(value).matches();
    }

    private static Attributes returnKeys(Attributes keys, Attributes entry) {
        Attributes result = new Attributes();
        result.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        for (int tag : keys.tags()) {
            Object key = keys.getValue(tag);
            if (key instanceof Sequence) {
                Sequence out = result.newSequence(tag, 1);
                Sequence entryItems = entry.getSequence(tag);
                Attributes itemKeys = ((Sequence) key).isEmpty() ? new Attributes() : ((Sequence) key).get(0);
                for (int i = 0; entryItems != null && i < entryItems.size(); i++) {
                    if (matches(itemKeys, entryItems.get(i))) {
                        out.add(returnKeys(itemKeys, entryItems.get(i)));
                    }
                }
            } else {
                result.setString(tag, keys.getVR(tag), entry.getString(tag, ""));
            }
        }
        return result;
    }

    /**
     * The data file holds one entry per block of "Keyword=value" lines, the keywords those of
     * DICOM (PS3.6); a line naming a sequence alone starts its item, whose lines begin with ">".
     * Blank lines end an entry, and lines starting with "#" are comments.
     */
    static List<Attributes> readWorklist(File file) throws IOException {
        List<Attributes> entries = new ArrayList<Attributes>();
        Attributes entry = null;
        Attributes item = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                if (line.isEmpty()) {
                    entry = null;
                }
                continue;
            }
            if (entry == null) {
                entry = new Attributes();
                entries.add(entry);
            }
            boolean nested = line.startsWith(">");
            String[] kv = (nested ? line.substring(1) : line).split("=", 2);
            int tag = ElementDictionary.tagForKeyword(kv[0].trim(), null);
            if (tag == -1) {
                throw new IOException(file + ": unknown keyword " + kv[0]);
            }
            if (kv.length == 1) {
                item = new Attributes();
                entry.newSequence(tag, 1).add(item);
            } else {
                (nested ? item : entry).setString(tag, ElementDictionary.vrOf(tag, null), kv[1].trim());
            }
        }
        return entries;
    }
}
