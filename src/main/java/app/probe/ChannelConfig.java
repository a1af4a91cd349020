package app.probe;

public class ChannelConfig {
  public static class ModuleConfig extends ResultNode implements Callbacks.SampleTables, Callbacks.DepthControl, Tunable {
    public int channel;//presetCount=channel
    public boolean wideBand=false;
    public int[] channels;
    public int[] extraChannels;
    public ModuleConfig(boolean active, boolean visible, String chf,int depth) {
      label = DeviceBase.WifiSetting.WIFI_CHANNEL.toString();
      this.active = active;
      this.visible = visible;
      // The channel the probe is on, read and set as its depth too; it also serves as the preset
      // count returned by getPresetCount. The session takes the channel the probe reports.
      this.channel = depth;
      int[] fillBand=new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
      int[] focusBand=null;
      // This module adds no 5G channels, so channels holds only 1..13 and extraChannels stays
      // null.
      if(chf.equals(DeviceBase.WifiModule.WIFI_MODUAL_3200.toString())){

      }else if(chf.equals(DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString())){
        focusBand=new int[]{ 40, 44, 48, 149, 153, 157, 161, 165};
      }else if(chf.equals(DeviceBase.WifiModule.WIFI_MODUAL_3235.toString())) {
        wideBand=true;
        focusBand=new int[]{ 36,40, 44, 48, 149, 153, 157, 161, 165};
      }

      // 2.4G channels first, followed by the module's 5G channels (if any)
      int len=13+(focusBand!=null?focusBand.length:0);
      // BM23 gives 13 + 8 = 21 entries and 3235 gives 13 + 9 = 22.
      channels =new int[len];
      System.arraycopy(fillBand,0,channels,0,13);
      if(focusBand!=null) System.arraycopy(focusBand,0,channels,13,focusBand.length);
      // extraChannels is the same array as focusBand, not a copy.
      extraChannels = focusBand;

    }

    @Override
    public void setDepth(int depth) {
      if(active){
        this.channel = depth;
        reset();
      }
      // Only an active, hidden config attached to a layout notifies it.
      if (active && !visible && layout != null) layout.onChanged(this);
    }

    @Override
    public int[] getFocusDepths() {
      return extraChannels;
    }

    @Override
    public int getChannel() {
      return channel;
    }

    @Override
    public int[] getTimeTable() {
      return channels;
    }

    public boolean isWideBand(){
      return wideBand;
    }
    public Tunable getTunable() {
      return null;
    }

    @Override
    public int getPresetCount() {
      return channel;
    }

    @Override
    public int[] getLineAngles() {
      // With no 5G list, the channels array itself is returned; otherwise a new array is returned
      // holding the 2.4G channels followed by the 5G channels once, e.g. BM23 gives 13 + 8 = 21 entries.
      if (extraChannels==null) return channels;
      int[] table = new int[channels.length];
      System.arraycopy(channels, 0, table, 0, channels.length - extraChannels.length);
      System.arraycopy(extraChannels, 0, table, channels.length - extraChannels.length, extraChannels.length);
      return table;
    }

    @Override
    public void setChannel(int channel) {
      // Hidden configs ignore channel changes, and an unchanged value skips the layout
      // notification.
      if (!visible || this.channel == channel) return;
      this.channel=channel;

      if (layout != null) layout.onChanged(this);
    }
    @Override
    public int getDepth() { return channel; }
  }

  public interface Tunable {
    void setChannel(int channel);
    int getChannel();
  }

  
}
