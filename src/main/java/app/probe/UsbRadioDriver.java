package app.probe;

import android.hardware.usb.UsbEndpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Driver for a USB radio that reuses the PrinterModel link plumbing. Band codes are 4-bit values
 * that codeToName turns into profile names.
 */
public class UsbRadioDriver extends PrinterModel {
    public static final int CMD_READ = 0xC0;
    public static final int CMD_WRITE = 0xC4;

    public final int cmdBandInfo = 0xC1;
    public final int cmdSetBand = 0xC2;
    public final int cmdQuery = 0xC3;
    public final int cmdStatus = 0xC5;
    public final int cmdPower = 0xC6;
    public final int cmdMode = 0xC7;
    public long startMillis;

    public final int bufferSize = 512;
    public byte[] response;
    public PollThread poller = null;
    public int initCount = 0;
    /**
     * Minimum gap between readStatus refreshes in the poll loop. Setting refreshPending forces one
     * sooner.
     */
    public int refreshIntervalMs = 500;
    public long lastRefreshMillis;
    public int retryCount = 0;
    public boolean refreshPending = false;
    public boolean ready = true;
    public byte lastBand = 0;
    public byte lastMode = 0;

    @Override
    public Map<String, ModeTable3> getProfiles() {
        if (channelProfiles == null) {
            channelProfiles = new HashMap<>();
            ModeTable3 c5 = new ModeTable3(512, 128, 32);
            channelProfiles.put("C5-2", c5);
            ModeTable3 l10 = new ModeTable3();
            l10.setTimedEntry(0, 512, 256, 0);
            l10.setTimedEntry(2, 512, 128, 32);
            l10.setTimedEntry(3, 512, 128, 32);
            l10.setTimedEntry(4, 512, 128, 32);
            channelProfiles.put("L10-5", l10);
            ModeTable3 l14 = new ModeTable3();
            l14.setTimedEntry(0, 512, 256, 0);
            l14.setTimedEntry(2, 512, 128, 32);
            l14.setTimedEntry(3, 512, 128, 32);
            l14.setTimedEntry(4, 512, 128, 32);
            channelProfiles.put("L14-6", l14);
            ModeTable3 ev9 = new ModeTable3();
            ev9.setTimedEntry(0, 512, 256, 0);
            ev9.setTimedEntry(2, 512, 128, 32);
            ev9.setTimedEntry(3, 512, 128, 32);
            ev9.setTimedEntry(4, 512, 128, 32);
            channelProfiles.put("EV9-4", ev9);
            ModeTable3 p4 = new ModeTable3();
            p4.setTimedEntry(0, 512, 128, 0);
            p4.setTimedEntry(2, 512, 128, 32);
            p4.setTimedEntry(3, 512, 128, 32);
            p4.setTimedEntry(4, 512, 128, 32);
            channelProfiles.put("P4-2", p4);
            ModeTable3 el8 = new ModeTable3();
            el8.setTimedEntry(0, 512, 256, 0);
            el8.setTimedEntry(2, 512, 128, 32);
            el8.setTimedEntry(3, 512, 128, 32);
            el8.setTimedEntry(4, 512, 128, 32);
            channelProfiles.put("EL8-4", el8);
            ModeTable3 mc5 = new ModeTable3(512, 128, 32);
            channelProfiles.put("MC5-2", mc5);
            ModeTable3 mc8 = new ModeTable3(512, 128, 32);
            channelProfiles.put("MC8-4", mc8);
            ModeTable3 l20 = new ModeTable3(512, 128, 32);
            channelProfiles.put("L20-10", l20);
            ModeTable3 p7 = new ModeTable3(512, 128, 32);
            channelProfiles.put("P7-3", p7);
            ModeTable3 pa = new ModeTable3(512, 128, 32);
            channelProfiles.put("PA", pa);
        }
        return channelProfiles;
    }

    @Override
    public void setChannelProfiles(Map<String, ModeTable3> map) {
        // Passing null makes the next getProfiles call rebuild the built-in table.
        channelProfiles = map;
    }

    @Override
    public String codeToName(byte b) {
        String name = "";
        switch(b) {
            case 15:
                name = "C5-2";
                break;
            case 7:
                name = "L10-5";
                break;
            case 3:
                name = "EV9-4";
                break;
            case 13:
                name = "P4-2";
                break;
            case 5:
                name = "EL8-4";
                break;
            case 10:
                name = "CV5-2";
                break;
            case 9:
                name = "MC5-2";
                break;
            case 1:
                name = "MC8-4";
                break;
            case 14:
                name = "L20-10";
                break;
            case 6:
                name = "P7-3";
                break;
            case 11:
                name = "L14-6";
                break;
        }
        return name;
    }

    @Override
    public int getDelay(int index, boolean flag) {
        int code = 100;
        switch(this.mode) {
            case 1:
                if (index != 0 && index != 1) {
                    if (index == 4) {
                        if (this.extraCode == 7) {
                            code = 106;
                        } else if (this.extraCode == 6) {
                            code = 138;
                        } else {
                            code = 142;
                        }
                    } else {
                        code = 142;
                    }
                } else if (flag) {
                    code = 83;
                } else {
                    code = 43;
                }
                break;
            case 2:
                if (index != 0 && index != 1) {
                    if (index == 2) {
                        code = 125;
                    } else {
                        code = 132;
                    }
                } else {
                    code = 55;
                }
                break;
            case 7:
                if (index != 0 && index != 1) {
                    if (index == 4) {
                        if (this.extraCode == 7) {
                            code = 106;
                        } else if (this.extraCode == 6) {
                            code = 138;
                        } else {
                            code = 142;
                        }
                    } else {
                        code = 142;
                    }
                } else if (flag) {
                    code = 83;
                } else {
                    code = 52;
                }
                break;
            case 9:
                if (index != 0 && index != 1) {
                    if (index == 2 && flag) {
                        if (this.hwVariant == 0) {
                            code = 140;
                        } else if (this.hwVariant == 1) {
                            code = 151;
                        } else if (this.hwVariant == 2) {
                            code = 161;
                        } else {
                            code = 172;
                        }
                    } else {
                        code = 132;
                    }
                } else {
                    code = 89;
                }
                break;
            case 11:
                if (index != 0 && index != 1) {
                    if (index == 4) {
                        if (this.extraCode == 7) {
                            code = 106;
                        } else if (this.extraCode == 6) {
                            code = 138;
                        } else {
                            code = 142;
                        }
                    } else {
                        code = 142;
                    }
                } else if (flag) {
                    code = 83;
                } else {
                    code = 50;
                }
                break;
            case 13:
                if (index != 0 && index != 1) {
                    if (index == 4) {
                        if (this.extraCode == 0) {
                            code = scaleCode(8.0);
                        } else if (this.extraCode == 1) {
                            code = scaleCode(5.2);
                        } else if (this.extraCode == 2) {
                            code = scaleCode(6.5);
                        } else {
                            code = scaleCode(6.0);
                        }
                    } else if (index == 2) {
                        code = scaleCode(9.0);
                    } else {
                        code = 132;
                    }
                } else if (flag) {
                    code = 66;
                } else {
                    code = 55;
                }
                break;
            case 15:
                if (this.altMode) {
                    if (index != 0 && index != 1) {
                        if (index == 2) {
                            if (flag) {
                                if (this.hwVariant == 0) {
                                    code = 140;
                                } else if (this.hwVariant == 1) {
                                    code = 151;
                                } else if (this.hwVariant == 2) {
                                    code = 161;
                                } else {
                                    code = 172;
                                }
                            } else {
                                code = 110;
                            }
                        } else {
                            code = 132;
                        }
                    } else {
                        code = 89;
                    }
                } else if (index != 0 && index != 1) {
                    if (index == 2 && flag) {
                        if (this.hwVariant == 0) {
                            code = 140;
                        } else if (this.hwVariant == 1) {
                            code = 151;
                        } else if (this.hwVariant == 2) {
                            code = 161;
                        } else {
                            code = 172;
                        }
                    } else {
                        code = 132;
                    }
                } else {
                    code = 89;
                }
        }
        return code;
    }

    /**
     * Reverses the order of the low four bits and drops the high four. For example, 1 (0001)
     * becomes 8 (1000), 3 (0011) becomes 12 (1100), and 0x1F becomes 0x0F.
     */
    public byte reverseNibbles(byte value) {
        return (byte)((value & 8) >> 3 | (value & 1) << 3 | (value & 2) << 1 | (value & 4) >> 1);
    }

    @Override
    public int parseStatus(byte[] data) {
        if (data == null) {
            return 0;
        } else {
            // A shorter input keeps the old tail bytes. A longer one is adopted as the buffer
            // itself, so the later writes to bytes 6 and 37 land in the caller's array.
            if (data.length <= this.buffer.length) {
                System.arraycopy(data, 0, this.buffer, 0, data.length);
            } else {
                this.buffer = data;
            }
            byte[] buf = this.buffer;
            byte byte2 = buf[2];
            this.hwVariant = buf[3];
            this.flagOn = (buf[16] == 1);
            byte lw = buf[60];
            // Selector 0 maps to profile index 0 and 2 maps to 4. Every other value maps to 2, so
            // index 3 is never chosen here.
            if (lw == 0) {
                this.profileIndex = 0;
            } else if (lw == 2) {
                this.profileIndex = 4;
            } else {
                this.profileIndex = 2;
            }
            this.extraCode = buf[73];
            // In mode 5, a value of 2 at byte 37 is rewritten to 3 before the status is applied.
            if (this.mode == 5 && buf[37] == 2) {
                this.buffer[37] = 3;
            }
            // Byte 6 is cleared before applyStatus sees the buffer. readStatus sets the same byte
            // to 1 in its request.
            buf[6] = 0;
            this.applyProfile();
            return this.applyStatus(this.buffer);
        }
    }

    @Override
    public void applyProfile() {
        String name = codeToName((byte)this.mode);
        if (!getProfiles().containsKey(name)) {
            return;
        }
        ModeTable3 profile = channelProfiles.get(name);
        Map<Integer, ModeTable3.ModeEntry> entries = profile.entries;
        if (entries != null) {
            ModeTable3.ModeEntry entry = entries.get(this.profileIndex);
            if (entry != null) {
                // The base is the entry's value plus its mode. A missing entry leaves the base as
                // it was, but the channel code below is still set.
                this.setProfileBase(entry.value + entry.mode);
            }
        }

        int mappedCode = this.getDelay(this.profileIndex, this.flagOn);
        this.setProfileCode(mappedCode);
    }

    @Override
    public void connect() {
        try {
            resetLink();
            setActive(true);
            byte snapshotBand = -1;
            for (int attempt = 0; attempt < 5; attempt++) {
                byte[] buf = new byte[10];
                byte status = readStatus(buf).code;
                Thread.sleep(400);
                snapshotBand = status;
            }
            syncBand();
            flushState();
            if (channels.size() > 0 && snapshotBand != -1) {
                for (int key : channels.keySet()) {
                    PrinterModel.ChannelInfo ci = channels.get(key);
                    // Every channel whose code equals the sample is selected in turn, so the last
                    // match in key order wins.
                    if (ci.code == snapshotBand) {
                        selectChannel(key);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void disconnect() {
        try {
            stopping = true;
            connection = null;
            iface = null;
            endpoint = null;
            if (poller != null) {
                poller.shutdown();
                poller = null;
                setActive(false);
            }
            if (reader != null) {
                reader.shutdown();
                reader = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void startMonitor() {
        if (reader == null) {
            reader = new ReaderThread();
            reader.start();
        }
        if (poller == null) {
            resetLink();
            setActive(true);
            poller = new PollThread();
            poller.start();
        }
    }

    public void syncBand() {
        // -1 marks an empty channel. syncBand does nothing when channel 0 is missing or empty.
        byte band = -1;
        if (channels.size() > 0) {
            PrinterModel.ChannelInfo ci = channels.get(0);
            band = ci.code;
        }
        if (band != -1) {
            setBand(band);
        }
    }

    @Override
    public int sendCommand(byte cmd) {
        byte[] raw = new byte[bufferSize];
        byte byte4 = (byte)(cmd << 1);
        if (altMode && cmd == 15) {
            byte4 |= 32;
        }
        byte4 |= 1;
        writeRaw(new byte[]{byte4});
        // The 512-byte bulk frame carries the command only at offset 24. Without an endpoint,
        // nothing is sent and bufferSize is returned as if written.
        raw[24] = byte4;
        UsbEndpoint out = endpoint;
        return out != null ? connection.bulkTransfer(out, raw, bufferSize, 10) : bufferSize;
    }

    public void setBand(int bandValue) {
        // Band 0 is ignored, so mode and modeByte keep their old values.
        if (bandValue == 0) {
            return;
        }
        mode = bandValue;
        byte packed = (byte)bandValue;
        modeByte = packed;
        sendCommand(packed);
        resetLink();
        // The link is reset and the device given 2 s before it is marked active again. Every
        // setBand call blocks the caller for that long.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setActive(true);
    }

    public static class ReadResult {
        public boolean valid;
        public boolean hasBand;
        public byte code;

        public ReadResult(boolean valid, boolean hasBand, byte code) {
            this.valid = valid;
            this.hasBand = hasBand;
            this.code = code;
        }
    }

    /**
     * raw is not read. The returned code holds the low four status bits, not the band, and -1
     * means no usable status.
     */
    public ReadResult readStatus(byte[] raw) {
        byte[] requestBuf = new byte[512];
        requestBuf[6] = 1;
        // The request is applied only once per driver instance. Later calls just read.
        if (initCount < 1) {
            applyStatus(requestBuf);
            initCount++;
        }

        byte[] response = readResponse();
        this.response = response;
        int attempts = 10;
        // Up to 10 extra reads spaced 100 ms apart. 0xAA55 and 0xFFFF are treated as not-ready
        // markers. A response is accepted once bytes 0–1 repeat at 2–3. The loop also stops if
        // applyStatus leaves byte 6 of the request other than 1.
        for (int i = 0; i < attempts; i++) {
            if (response == null || requestBuf[6] != 1) {
                break;
            }
            boolean hex_aa_55 = (response[0] == (byte)0xaa && response[1] == 0x55);
            boolean hex_ff_ff = (response[0] == (byte)0xff && response[1] == (byte)0xff);
            if (hex_aa_55 || hex_ff_ff) {
                applyStatus(requestBuf);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                response = readResponse();
                this.response = response;
                continue;
            }
            if (response[0] == response[2] && response[1] == response[3]) {
                break;
            }
            applyStatus(requestBuf);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = readResponse();
            this.response = response;
        }

        if (response == null || requestBuf[6] != 1) {
            return new ReadResult(true, false, (byte)-1);
        }
        if (response[0] == (byte)0xaa && response[1] == 0x55) {
            applyStatus(requestBuf);
            return new ReadResult(true, false, (byte)-1);
        }
        if (response[0] == (byte)0xff && response[1] == (byte)0xff) {
            return new ReadResult(true, false, (byte)-1);
        }
        byte b1 = response[0];
        byte b2 = response[1];
        // Little-endian 16-bit word. For example, bytes 0x85, 0x03 give 0x0385: power = 5, band =
        // 7, ctrl = 0, and channel-0 and channel-1 off bits = 0.
        int status = (b1 & 0xFF) | ((b2 & 0xFF) << 8);
        try {
            Integer.toBinaryString(status);
        } catch (Exception e) {
        }
        if (status == 0) {
            return new ReadResult(true, false, (byte)-1);
        }

        byte power = (byte)(status & 15);
        if (power == 0) {
            return new ReadResult(true, false, (byte)-1);
        }

        // Status bit 6 turns channel 0 off and bit 11 turns channel 1 off. The band field (bits
        // 7–10) overlaps lwFlags bits 1–4.
        byte lwFlags = (byte)(status >> 6);
        byte band = (byte)((status >> 7) & 15);
        byte ctrl = (byte)(status >> 12 & 15);

        boolean ch0Off = (lwFlags & 1) != 0;
        boolean ch1Off = (lwFlags & 32) != 0;

        // Channel slots 0 and 1 are always rewritten, with (-1, "") meaning empty, so both keys
        // exist after a valid read.
        if (!ch0Off) {
            String name = codeToName(band);
            if (channels.size() > 0) channels.remove(0);
            channels.put(0, new PrinterModel.ChannelInfo(band, name));
        } else {
            if (channels.size() > 0) channels.remove(0);
            channels.put(0, new PrinterModel.ChannelInfo((byte)-1, ""));
        }

        if (!ch1Off) {
            String name = codeToName(ctrl);
            if (channels.size() > 1) channels.remove(1);
            channels.put(1, new PrinterModel.ChannelInfo(ctrl, name));
        } else {
            if (channels.size() > 1) channels.remove(1);
            channels.put(1, new PrinterModel.ChannelInfo((byte)-1, ""));
        }

        return new ReadResult(true, true, power);
    }

    public byte[] getResponse() {
        return this.response;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public boolean isRefreshPending() {
        return this.refreshPending;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * The loop runs until shutdown() sets running to true.
     */
    public class PollThread extends Thread {
        public boolean running = false;

        public PollThread() {
        }

        public void shutdown() {
            this.running = true;
        }

        @Override
        public void run() {
            super.run();
            lastRefreshMillis = System.currentTimeMillis();
            try {
                // A 500 ms settle delay before polling starts.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            paused = false;
            startMillis = System.currentTimeMillis();
            ready = true;

            int errorCount = 0;
            // Starting at 1 makes the first poll due at once.
            long lastPoll = 1;
            while (!running) {
                pollBefore();
                int index = getChannelIndex();
                byte activeBand = -1;
                if (index >= 0 && channels.size() > index) {
                    PrinterModel.ChannelInfo ci = channels.get(index);
                    activeBand = ci.code;
                }
                boolean hwPower = isStateChanged();
                // A change in the hardware state flips altMode and resends the active band,
                // because altMode alters the command byte.
                if (hwPower != altMode && activeBand != -1) {
                    altMode = hwPower;
                    setBand(activeBand);
                }

                if (!isCommandBusy()) {
                    if (System.currentTimeMillis() - lastRefreshMillis > refreshIntervalMs || refreshPending) {
                        lastRefreshMillis = System.currentTimeMillis();
                        refreshPending = false;
                        byte[] raw = new byte[10];
                        ReadResult rr = readStatus(raw);
                        updateChannels(response);
                        boolean needResync = true;
                        // A resync is needed when no non-empty channel matches the code from
                        // readStatus. Each usable channel is then selected and its band sent, so
                        // the last one wins.
                        for (int ch : channels.keySet()) {
                            byte current = channels.get(ch).code;
                            if (current != -1 && current == rr.code) {
                                needResync = false;
                            }
                        }

                        if (needResync) {
                            for (int ch : channels.keySet()) {
                                PrinterModel.ChannelInfo info = channels.get(ch);
                                if (info.code != -1 && info.name != null) {
                                    selectChannel(ch);
                                    byte code = info.code;
                                    setBand(code);
                                }
                            }
                        }

                        // Empty channels are saved as 0, not -1.
                        byte lastBand = 0;
                        if (channels.size() > 0 && channels.get(0).code != -1) {
                            lastBand = channels.get(0).code;
                        }

                        byte altBand = 0;
                        if (channels.size() > 1 && channels.get(1).code != -1) {
                            altBand = channels.get(1).code;
                        }

                        saveBands(lastBand, altBand);
                    }

                    if (activeBand != -1 && activeBand != mode) {
                        if (activeBand == 0) {
                            setBand(activeBand);
                        } else {
                            setBand(activeBand);
                        }
                        refreshStatus();
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no active channel, the current mode stands in, so no band change is
                    // sent.
                    if (activeBand == -1) {
                        activeBand = (byte) mode;
                    }

                    if (mode != activeBand) {
                        setBand(activeBand);
                    }

                    // Polls no more often than pollIntervalMs.
                    if (System.currentTimeMillis() - lastPoll < pollIntervalMs) {
                        continue;
                    }

                    lastPoll = System.currentTimeMillis();
                    byte[] rawStatus = readRaw();
                    // Each failed read is retried once on the same data after 5 ms. Ten double
                    // failures in a row end the loop. Only a first-try success resets the count.
                    if (parseStatus(rawStatus) < 0) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (parseStatus(rawStatus) < 0) {
                            if (++errorCount >= 10) {
                                break;
                            }
                            continue;
                        }
                    } else {
                        errorCount = 0;
                    }

                    byte[] payload = readPayload();
                    if (payload != null && reader != null) {
                        reader.push(payload);
                    }
                }
            }

            // cleanup
            if (reader != null) {
                reader.shutdown();
            }

            finishPoll();
        }

    }
}
