/*
 * Works out which device is reachable over Wi-Fi, from UDP announcements or, failing that, from
 * the current SSID. createChannel starts a receive on port 52012 through a UdpReceiver that is
 * made on first use. onData stores the name, id and mode from the first packet that passes the
 * header and checksum check, then stops receiving. evaluateStatus turns the stored fields into a
 * DeviceDescriptor: it drops them if they are older than three seconds, falls back to the SSID,
 * and returns NONE unless the name's prefix is listed.
 */
package app.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Date;
import java.util.List;

/*
 * デバイスの接続状況を取得する
 *
 * UDPで受信したデバイス情報、または接続中のWifiのSSIDから接続状況を生成する。
 */
public class WifiScanner implements DataChannel, UdpReceiver.DataListener {
	//受信セッション
	public UdpReceiver connection;
	//デバイス接続状態
	public DeviceDescriptor status;
	//接続状態
	public boolean connected = false;
	//デバイス情報
	public String deviceId = "";
	public String deviceName = "";
	public String macAddress = "";
	public Date lastUpdate = new Date();
	public int mode;

	public Context context;

	/*
        コンストラクタ
        */
	public WifiScanner(Context context){
		this.context = context;
		status = DeviceDescriptor.NONE;
	}

	/*
	データ受信を通知する
	 */
	@Override
	public void onData(byte[] data) {
		// The packet type sits at offset 7; each case first checks the length it needs (56 bytes
		// for 0x80 and 0x81, 96 for 0x00) and otherwise leaves the fields unchanged.
		if (isValidPacket(data) && data.length > 0x07) {
			// パケットタイプごとに情報を取り出す
			switch (data[0x07] & 0xFF){
				case 0x80:
					if (data.length < 0x20 + 24) {
						break;
					}
					byte[] l = new byte[16];
					System.arraycopy(data, 0x10, l, 0, 16);
					deviceName = toAscii(l);
					byte[] l2 = new byte[24];
					System.arraycopy(data, 0x20, l2, 0, 24);
					deviceId = toAscii(l2);
					lastUpdate = new Date();
					break;
				case 0x00:
					//設定
					if (data.length < 0x40 + 32) {
						break;
					}
					// Only this packet type sets mode, and evaluateStatus picks WIFI_DIRECT when
					// it is 2.
					mode = data[0x0B] & 0xFF;
					byte[] l3 = new byte[16];
					System.arraycopy(data, 0x30, l3, 0, 16);
					deviceName = toAscii(l3);
					byte[] l4 = new byte[32];
					System.arraycopy(data, 0x40, l4, 0, 32);
					deviceId = toAscii(l4);
					lastUpdate = new Date();
					break;
				case 0x81:
					if (data.length < 0x20 + 24) {
						break;
					}
					byte[] l5 = new byte[16];
					System.arraycopy(data, 0x10, l5, 0, 16);
					deviceName = toAscii(l5);
					byte[] l6 = new byte[24];
					System.arraycopy(data, 0x20, l6, 0, 24);
					deviceId = toAscii(l6);
					byte[] l7 = new byte[6];
					System.arraycopy(data, 8, l7, 0, 6);
					// decodeMac as shown returns "", so this stores an empty address.
					macAddress = decodeMac(l7);
					lastUpdate = new Date();
					break;
			}
			// This runs for any packet that passes the check and has more than 7 bytes, even one
			// of unknown type or too short to parse.
			connection.stopReceiving();  //1回受信して停止する
		}
	}

	/*
	受信を開始して接続状況を生成する
	指定されたデバイスが無効化されている場合は未接続を返す
	*/
	@Override
	public DeviceDescriptor createChannel(List<String> channels, DeviceDescriptor device, boolean unPause, boolean disabled) {
		// Receiving starts before the disabled check, so it runs even when NONE is returned;
		// evaluateStatus reads whatever has been stored by then.
		refreshState();
		if (device != DeviceDescriptor.NONE && disabled) {
			return DeviceDescriptor.NONE;
		}
		return evaluateStatus(channels);
	}

	/*
	チャンネルをクローズする
	 */
	@Override
	public void close() {
		if (connection != null) {
			connection.stopReceiving();
		}
	}

	//受信ポートを設定して受信を開始する
	public final void sendRefresh() {
		getSession().setPort(52012);
		getSession().startReceiving();
	}

	/**
	 * Zero bytes are skipped wherever they occur, not only at the end; e.g. {'A', 0, 'B'} gives
	 * "AB". Every other byte is cast straight to char.
	 */
	public final String toAscii(byte[] values) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < values.length; ++i) {
			if (values[i] != 0) {
				buf.append((char) values[i]);
			}
		}
		return buf.toString();
	}

	/*
	パケットが有効かどうかチェックする
	*/
	public final boolean isValidPacket(byte[] data) {
		if (data == null || data.length < 4){
			return false;
		}
		// Needs the header 0x55, 0xAA, 0xFF, 0x00, and the byte-wide sum of every byte except the
		// last must wrap to 0; e.g. the header followed by 0x02 sums to 0x200, whose low byte is
		// 0.
		if (data[0] == 0x55 && data[1] == (byte) 0xAA && data[2] == (byte) 0xFF && data[3] == 0x00) {

			//チェックサムの検証
			byte ckSum = 0;
			for (int i = 0; i < data.length - 1; ++i) {
				ckSum += data[i] & 0xFF;
			}
			if ((ckSum & 0xFF) == 0) {
				return true;
			}
		}
		return false;
	}

	// 接続中のWifiのSSIDを取得する
	public final synchronized String getSsid() {
		String ssid = "";
		if (context != null) {
			WifiManager w = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = w.getConnectionInfo();
			// All double quotes are stripped from the SSID.
			ssid = winfo.getSSID().replace("\"", "");
		}
		return ssid;
	}

	/*
	モジュールのMACアドレスの変換（常に空文字を返す）
	*/
	public final String decodeMac(byte[] macData) {
		return "";
	}

	/*
    受信したデバイス情報がない場合は、SSIDを元に接続状況を生成する
    */
	public final DeviceDescriptor evaluateStatus(List<String> channels) {
		// 3秒以上受信していない場合は受信した情報を無効にする
		long c = System.currentTimeMillis();
		// After 3000 ms without an update, id, name and address are cleared, so the SSID is used
		// instead; mode is kept.
		if (c - lastUpdate.getTime() > 3000) {
			deviceId = "";
			deviceName = "";
			macAddress = "";
		}
		//接続状況を生成する。
		String macAddress = this.macAddress;
		String ip = "";
		String name = deviceId;
		DeviceDescriptor.SourceKind type = DeviceDescriptor.SourceKind.UDP;
		if (name.length() == 0) {
			name = getSsid();
			type = DeviceDescriptor.SourceKind.SSID;
		}
		// The text before the first space is the channel key; with no space, or a space at index
		// 0, it stays "", e.g. "AB 12" gives "AB".
		int p = name.indexOf(" ");
		if (p > 0) {
			ip = name.substring(0, p);
		}
		// The key must appear in channels, otherwise the result is NONE.
		if (!channels.contains(ip)) {
			return DeviceDescriptor.NONE;
		}
		DeviceDescriptor.NetworkMode m = DeviceDescriptor.NetworkMode.WIFI_AP;
		if (mode==2){
			m = DeviceDescriptor.NetworkMode.WIFI_DIRECT;
		}
		DeviceDescriptor result =  DeviceDescriptor.NONE;
		//ステータスを生成する
		if (macAddress != null && macAddress.length() > 0) {
			result = DeviceDescriptor.ofNetworkKeyed(name, type.toString(), m.toString(), ip, macAddress);
		} else if (name.length() > 0) {
			result = DeviceDescriptor.ofNetwork(name, type.toString(), m.toString(), ip);
		}
		return result;
	}

	/*
	デバイス情報を更新する
	*/
	public final void refreshState() {
		//名前とステータスを取得する
		sendRefresh();
	}

	/*
	UDPの受信セッションを生成する
	 */
	public final UdpReceiver getSession() {
		// The receiver is created once and reused; sendRefresh sets the same port again before
		// each start.
		if (connection == null) {
			connection = UdpReceiver.getInstance(this);
			//ポートの設定
			connection.setPort(52012);
		}
		return connection;
	}
}
