/*
 * Decides whether the device sits on an allowed or blocked Wi-Fi network and reports the verdict
 * to an SsidListener. setPolling(true) starts an SsidPoller thread that, every second, takes the
 * SSID from the Scheduler's current task or else from getSsid(). getSsid() prefers the name
 * learned from UDP frames on port 52012, which UdpListener receives and parsePacket decodes into
 * the shared ssid and mac fields, and otherwise asks WifiManager. When the name is blocked,
 * allowed, or unlisted while a task is current, polling stops and the listener is told. Both lists
 * must be set before polling starts, as the poller reads them without a null check.
 */
package app.wifi.stream;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import usb.Scheduler;

public class WifiSsidMonitor {
	
	// 状态
	public static final int STATE_ALLOWED   = 1;
	public static final int STATE_BLOCKED   = 2;
	
	public static WifiSsidMonitor instance = null;
	public Context context;
	public SsidPoller poller = null;
	public SsidListener listener;
	/**
	 * Last SSID and MAC text from a UDP frame; written by the UdpListener thread, cleared by
	 * setPolling and after 3 seconds without frames.
	 */
	public String ssid = "";
	public String mac = "";
	public String fallbackSsid = "";
	public List<String> blockedSsids, allowedSsids;
	
	public static interface SsidListener {
		void onStateChanged(int state);
	}
	
	/**
	 * Creates the instance only on a call with a non-null context while none exists; otherwise
	 * returns the current one, which may be null.
	 */
	public static WifiSsidMonitor getInstance(Context context) {
		if (context != null && instance == null) {
			instance = new WifiSsidMonitor(context);
		}
		return instance;
	}

	public WifiSsidMonitor(Context context) {
		this.context = context;
	}
	
	public void setBlockedSsids(List<String> blockedSsids) {
		this.blockedSsids = blockedSsids;
	}
	
	public void setAllowedSsids(List<String> allowedSsids) {
		this.allowedSsids = allowedSsids;
	}
	
	public class SsidPoller extends Thread {
		
		/**
		 * Cleared by stopPolling; the loop exits at the end of its current pass.
		 */
		public volatile boolean running = true;
		public UdpListener udpListener = null;
		public String lastSsid = "";
		
		public void stopPolling() {
			running = false;
			if (udpListener != null) {
				udpListener.stopListening();
				udpListener = null;
			}
		}
		
		@Override
		public void run() {
			
			// Each poller starts its own UdpListener, from the poller thread.
			if (udpListener == null) {
				udpListener = new UdpListener();
				udpListener.start();
			}
			
			while (running) {
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Scheduler.Task task = Scheduler.getInstance(context).getCurrent();
				
				// Scheduler.currentSsid() is consulted only while a scheduler task is current.
				String ssid = task != null ? Scheduler.currentSsid() : null;
				
				if (ssid == null) { 
					// 没有取到时改用 getSsid()，截取第一个空格之前的部分
					String fallbackSsid = getSsid();
                    int separatorIndex = fallbackSsid.indexOf(' ');
                    // Only text before the first space is kept, e.g. "HomeNet 5G" becomes
                    // "HomeNet"; a leading space (index 0) keeps the whole string.
                    if (separatorIndex > 0) {
                    	ssid = fallbackSsid.substring(0, separatorIndex);
                    } else {
                    	ssid = fallbackSsid;
                    }
				}
				
				if (ssid != null) {	
					// Blocked is checked first, so a name on both lists counts as blocked. Without
					// a listener nothing stops and polling goes on. setPolling(false) called here
					// ends this very thread after the pass, and the callback also runs on this
					// thread.
					if (blockedSsids.contains(ssid)) {
						if (listener != null) {
							setPolling(false);
							listener.onStateChanged(STATE_BLOCKED);
						}
					}
					else if (allowedSsids.contains(ssid)) {
						if (listener != null) {
							// Read before setPolling(false) clears ssid; when a UDP-reported name
							// existed, notification waits 500 ms.
							boolean hadCachedSsid = !WifiSsidMonitor.this.ssid.isEmpty();
							setPolling(false);
							if (hadCachedSsid) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							listener.onStateChanged(STATE_ALLOWED);
						}
					}
					else if (task != null) {
						if (listener != null) {
							setPolling(false);
							listener.onStateChanged(STATE_ALLOWED);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops every zero byte, not only a terminator, and maps each other byte to one char; negative
	 * bytes sign-extend, so only ASCII passes unchanged.
	 */
	public final String bytesToString(byte [] vals)
	{
	   StringBuilder sb = new StringBuilder();
	   for(int i = 0; i < vals.length; i++) 	
	   {
	       if(vals[i] != 0) {
	           sb.append((char)vals[i]);
	       }
	   }
	   return sb.toString();
	}

	public class UdpListener extends Thread
	{
		public DatagramSocket socket;
		/**
		 * Time of the last datagram, initially construction time, used for the 3-second expiry.
		 */
		public Date lastReceived = new Date();
        public volatile boolean stopped = false;

        public synchronized void stopListening()
        {
            stopped = true;
            if (socket != null)
            {
                socket.disconnect();
                socket.close();
                socket = null;
            }
        }

		@Override
		public void run() {
			super.run();
            if (socket != null) {
                socket.close();
                socket = null;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
			
			try
			{			
				// The 500 ms timeout makes receive return regularly so stopped is rechecked.
				socket = new DatagramSocket(52012);
	            socket.setSoTimeout(500);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			while (!stopped)
			{
				byte[] buffer = new byte[1024];
				
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

				// Local copy so stopListening nulling the field between the check and receive
				// cannot cause a NullPointerException.
				DatagramSocket current = socket;
				boolean received = false;
				if (current != null) {
	                try {
						current.receive(dp);
						received = true;
	                } catch (IOException e) {
	                	// 超时或套接字已关闭
	                }
				}

				if (!received) {
	                // After more than 3000 ms without a datagram the cached names are cleared, so
	                // getSsid falls back to WifiManager.
	                if (System.currentTimeMillis() - lastReceived.getTime() > 1000 * 3) //3sec 
	                {
	                    ssid = "";
	                    mac  = "";
	                }

	                continue;
				}

	            // 处理协议帧
	            byte[] copy = Arrays.copyOf(buffer, dp.getLength());
	            // The copy is trimmed to the datagram's length so the length checks in parsePacket
	            // see the real size.
	            parsePacket(copy);
	            lastReceived = new Date();		
			}
			// A stopListening() that came before the bind left this socket open: release the port.
			if (socket != null) socket.close();
		}
	}
	
	public final void parsePacket(byte[] pkt) {
		
		// Frames shorter than 8 bytes or whose first four bytes differ from the fixed header are
		// ignored.
		if (pkt == null || pkt.length < 8) {
			return;
		}
		
		if (pkt[0] != 85 || pkt[1] != -86 || pkt[2] != -1 || pkt[3] != 0)	
		{
			return;
		}
		
		String copy = "";
		for (int i=0; i<pkt.length-1; i++)
		{
		}
		// Byte 7 selects the layout; other values leave ssid and mac unchanged.
		int enumType = pkt[7] & 0xff;
		
		// Types 0x80 and 0x81 take mac from bytes 16–31 and ssid from 32–55; 56 is the minimum
		// because 32 + 24 = 56.
		if (enumType == 128 && pkt.length >= 56) //0x80
		{
		    byte [] mac = new byte [16];
		    System.arraycopy(pkt, 16, mac, 0, 16);
		    copy = bytesToString(mac);
					
		    this.mac = copy;
				
		    byte [] buf = new byte [32];
		    System.arraycopy(pkt, 32, buf, 0, 24);
		    copy = bytesToString(buf);

			ssid = copy;
		}
		else if (enumType == 0 && pkt.length >= 96) //0x00
		{
		    // Type 0x00 takes mac from bytes 48–63 and ssid from 64–95, hence at least 96 bytes.
		    byte [] mac = new byte [16];
		    System.arraycopy(pkt, 48, mac, 0, 16);
		    copy = bytesToString(mac);
		    this.mac = copy;
					
		    byte [] buf = new byte [32];
		    System.arraycopy(pkt, 64, buf, 0, 32);
		    copy = bytesToString(buf);

			ssid = copy;
		}
        else if (enumType == 0x81 && pkt.length >= 56) //0x81
		{
			byte [] mac = new byte [16];
			System.arraycopy(pkt, 16, mac, 0, 16);
			copy = bytesToString(mac);
			
			this.mac = copy;
			
			byte [] buf = new byte [32];
			System.arraycopy(pkt, 32, buf, 0, 24);
			copy = bytesToString(buf);

			ssid = copy;

			byte [] addr = new byte [6];
			System.arraycopy(pkt, 8, addr, 0, 6);
		}
	}
	
	/**
	 * Returns "" without a context; otherwise the UDP-reported name when non-empty, else the
	 * connected network's SSID from WifiManager.
	 */
	public String getSsid() {

		if (context == null) {
			return "";
		}

		String cachedSsid = getCachedSsid();
		if (!cachedSsid.isEmpty()) {
			return cachedSsid;
		}

		return querySystemSsid();
	}

	public String getCachedSsid() {
		return this.ssid;
	}

	public final String querySystemSsid() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String connectedSsid = wifiManager.getConnectionInfo().getSSID();
		// Strips the double quotes WifiManager places around the name.
		return connectedSsid.replace("\"", "");
	}
	
	public void setPolling(boolean enabled) {
		// Both directions clear the cached names, so a restarted poller relies on WifiManager
		// until a fresh frame arrives.
		this.ssid = "";
		this.mac  = "";
		if (enabled) {
			if (poller == null) {
				poller = new SsidPoller();
				poller.start();
			}
		}
		else {
			if (poller != null) {
				poller.stopPolling();
				poller = null;
			}
		}
	}
	
	public void setListener(SsidListener listener) {
		this.listener = listener;
	}
}
