/*
 * Drives a device with switchable probes: it appends a repeated command packet to each outgoing
 * frame and watches data and status packets for a change of probe mode. On a change, applyMode
 * selects the probe in the shared settings, builds a fresh view from it and adopts that view's
 * frame reader and level objects while keeping the channel A level. Channel polls run every fifth
 * counter tick and report whether a probe is present.
 */
package ultrasound;

public class ProbeInterface extends BaseDevice {
  /**
   * Remaining sends of the current command: requestCommand sets 5 and each built command packet
   * uses one.
   */
  public int pendingCommands;
  public int commandParam;
  public int currentMode;

  private boolean hasActiveProbe() {
    SwitchableProbe parent = (SwitchableProbe)settings;
    return parent.activeProbe.hasProbe();
  }

  public final byte[] buildStatusPacket(int dummy) {
    if (pendingCommands <= 0) return null;
    pendingCommands--;
    byte[] cmd = new byte[]{'W', 'u', 0x00, 0x00};
    // Only the low two bits of the parameter are sent.
    cmd[2] = (byte)(commandParam & 0x03);
    return cmd;
  }

  public int getCommandParam() {
    return commandParam;
  }

  public final byte[] buildCommandPacket(int param) {
    // isReady picks the 12-byte data format or the 4-byte status format; both draw on the same
    // countdown.
    if (isReady()) return buildDataPacket(param);
    return buildStatusPacket(param);
  }

  public final byte[] buildDataPacket(int param) {
    if (pendingCommands <= 0) return null;
    pendingCommands--;
    byte[] cmd = new byte[]{'U', (byte)0xaa, (byte)0xff, 0x00, (byte)12, 0x00,
                            0x01, 0x00, 1, (byte)(commandParam & 0x03), 0x00, 0x00};
    cmd[5] = 0x00;
    int sum = 0;
    for (int i = 0; i < cmd.length; i++) {
      sum += cmd[i];
    }
    // Byte 5 is zeroed first, then set so all twelve bytes sum to 0 modulo 256.
    cmd[5] = (byte)(((0 - sum)) & 0xff);
    return cmd;
  }

  public void requestCommand(int value) {
    // Values other than 0 and 1 leave any pending command unchanged.
    if (value < 0 || value > 1) return;
    pendingCommands = 5;
    commandParam = value;
  }

  public synchronized void applyMode(int newMode) {
    currentMode = newMode;
    SwitchableProbe container = (SwitchableProbe)settings;
    container.selectProbe(newMode);

    BaseDevice sub = (BaseDevice)container.createView();
    sub.setActive(true);
    this.frameReader = sub.frameReader;
    this.qLevel = sub.qLevel;
    this.rLevel = sub.rLevel;
    this.zLevel = sub.zLevel;
    // The channel A level is read before the channel is replaced and written back to the new one,
    // so a switch keeps it.
    byte voltage = this.channelA.getLevel();
    this.setChannelA(sub.getChannelA());
    this.sLevel = sub.sLevel;
    this.channelA = sub.channelA;
    this.channelA.setLevel(voltage);
    this.channelB = sub.channelB;
    this.sLevel.setEnabled(true);
    this.channelA.setActive(true);
    this.channelB.setActive(true);

    // The new sub-device stops unless the device allows running in the current status
    DeviceInfo parent = (DeviceInfo)this.settings;
    int status = this.mode;
    // Statuses 5 and 6 need qInfo.enabled, status 7 needs extendedEnabled; other statuses leave
    // the new view running.
    if (status != 5 && status != 6) {
      if (status == 7 && !parent.qInfo.extendedEnabled) {
        sub.setRunning(false);
      }
    } else if (!parent.qInfo.enabled) {
      sub.setRunning(false);
    }
  }

  @Override
  public void onData(byte[] data) {
    if (data.length == 0x200) {
      // Only 512-byte packets carry a mode, in byte 8; the packet reaches super after any switch.
      int newMode = data[8] & 0xff;
      if (currentMode != newMode) {
        applyMode(newMode);
        if (this.listener != null) this.listener.postCode(newMode);
      }
    }
    super.onData(data);
  }

  @Override
  public byte[] readFrame(int data) {
    byte[] sensorData = super.buildFrame(data);
    byte[] cmdData = buildCommandPacket(data);
    return ScanDevice.concat(sensorData, cmdData);
  }

  @Override
  public byte[] pollChannelA(int counter) {
    // Runs on counters 0, 5, 10 and so on; other ticks return null.
    if (counter % 5 != 0) return null;
    if (hasActiveProbe()) {
      int modeIdx = ((SwitchableProbe)settings).activeProbe.getModeIndex();
      channelA.update(true, modeIdx);
    } else {
      channelA.update(false, 0);
    }
    if (isReady()) return channelA.getPendingData();
    return channelA.getData();
  }

  @Override
  public byte[] pollChannelB(int counter) {
    if (counter % 5 != 0) return null;
    if (hasActiveProbe()) {
      int modeIdx = ((SwitchableProbe)settings).activeProbe.getModeIndex();
      channelB.update(true, modeIdx);
    } else {
      channelB.update(false, 0);
    }
    if (isReady()) return channelB.getPendingData();
    return channelB.getData();
  }

  @Override
  public byte[] buildFrame(int data) {
    byte[] sensorData = super.buildFrame(data);
    // A null part counts as empty, so the result can be a zero-length array.
    int sensorLen = (sensorData != null) ? sensorData.length : 0;
    byte[] cmdData = buildCommandPacket(data);
    int cmdLen = (cmdData != null) ? cmdData.length : 0;
    byte[] result = new byte[sensorLen + cmdLen];
    if (sensorData != null) System.arraycopy(sensorData, 0, result, 0, sensorData.length);
    if (cmdData != null) System.arraycopy(cmdData, 0, result, sensorLen, cmdData.length);
    return result;
  }

  @Override
  public void onStatus(byte[] packet) {
    if (packet.length >= 4 && packet[0] == 'Z' && packet[1] == (byte)'\u00a5') {
      int oldMode = currentMode;
      // Bit 0x40 of byte 2 selects mode 1, otherwise mode 0.
      int newMode = ((packet[2] & 0x40) != 0) ? 1 : 0;
      if (oldMode != newMode) {
        applyMode(newMode);
        if (this.listener != null) this.listener.postCode(newMode);
      }
    }
    super.onStatus(packet);
  }

}
