/*
 * A socket data source that connects to a host and port, reports connection changes through
 * Callback, and passes each received packet to a DataProvider on a background ReceiveThread. The
 * connection calls back onStart, onStop and onData. onStart turns a pending connect into a
 * connected state and starts the receive thread, and onStop tears both down. startHeartbeat
 * schedules a 20 Hz Timer that sends commands built by the provider. hostAddress and connection
 * are static and shared by all instances, and getInstance lazily creates one shared instance.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ultrasound.DeviceConnection;

public class SocketClient2 extends Source implements ProbeListener2 {

	public static String hostAddress;
	public static SocketConnection connection;
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	public static volatile SocketClient2 instance;
	public static final Object instanceLock = new Object();
	public static boolean ready = true;
	public static boolean shouldRetry = false;
	public static boolean debugEnabled = false;
	
	public String host = DeviceConnection.HOST;
	public int port = 52001;
	public Callback listener;
	public DataProvider dataProvider;
	
	/**
	 * Guards creation and teardown of receiveThread.
	 */
	public final Object queueLock = new Object();
	
	public SocketClient2.ReceiveThread receiveThread = null;
	public Timer heartbeatTimer;
	public int heartbeatCount;
	public boolean heartbeatRunning;
	public boolean connecting;
	public boolean connected;
	
	public SocketClient2(String hostAddress) {
		SocketClient2.hostAddress = hostAddress;
		this.connecting = false;
		this.connected = false;
	}
	
	/**
	 * Uses the default host from DeviceConnection and stores it in the shared static field.
	 */
	public SocketClient2() {
		SocketClient2.hostAddress = host;
		this.connecting = false;
		this.connected = false;
	}
	
	public static SocketClient2 getInstance(String hostAddress) {
		if(instance == null) {
			synchronized(instanceLock) {
				if(instance == null) {
					instance = new SocketClient2(hostAddress);
				}
			}
		}
		
		// The shared host is overwritten even when the instance already existed.
		SocketClient2.hostAddress = hostAddress;
		ready = true;
		
		return instance;
	}

	@Override
	public void onTimestamp(long time) {
	}

	@Override
	public void onEvent(String message, int level) {	
		
	}

	/**
	 * Ignored unless connect set connecting. The receive thread is created only once, until onStop
	 * clears it.
	 */
	@Override
	public void onStart() {
		if(!connecting) {
			return;
		}
		
		connecting = false;
		
		if(!connected) {
			connected = true;
			if(listener != null) {
				listener.onConnected();
			}
		}
	
		synchronized(queueLock) {
			if(receiveThread == null) {
				receiveThread = new SocketClient2.ReceiveThread();
				receiveThread.start();
			}
		}
	}

	@Override
	public void onStop() {
		// A failed connect attempt reports one disconnect and then returns here, because connected
		// is still false.
		if(connecting) {
			connecting = false;
			connected = false;
			
			if(listener != null) {
				listener.onDisconnected();
			}
		}
		
		if(!connected) {
			return;
		}
		
		stopHeartbeat();
		connecting = false;
		connected = false;
		
		if(listener != null) {
			listener.onDisconnected();
		}
		
		synchronized(queueLock) {
			if(receiveThread != null) {
				receiveThread.stopReceiving();
				receiveThread = null;
			}
		}
	}
	
	@Override
	public void onData(byte[] data, long timestamp, int cmd) {
		if(cmd > 0) {
			byte[] socketData = new byte[cmd];
			System.arraycopy(data, 0, socketData, 0, socketData.length);
			if(receiveThread != null) {
				receiveThread.enqueue(socketData);
			}
		}
		
		if(heartbeatRunning) {
			connection.setReadTimeout(5000);
		}
	}

	@Override
	public void connect(int timeoutMs) {
		// Returns early when already connected or when the connection is live; otherwise the
		// outcome arrives through onStart or onStop.
		if(connected) {
			return;
		}
		
		if(connection == null) {
			connection = new SocketConnection(this);
		}
		
		if(connection.isConnected()) {
			return;
		}
	
		connecting = true;
		connected = false;
		connection.connect(hostAddress, port, timeoutMs);
	}
	
	@Override
	public void disconnect() {
		// Clearing the static connection makes the next connect create a new one.
		if(connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void startHeartbeat() {
		synchronized(this) {			
			if(heartbeatRunning) {
				return;
			}	
			
			heartbeatRunning = true;
			if(heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
				heartbeatCount = 0;
			}
			
			heartbeatTimer = new Timer();
			TimerTask heartBeatTask = new TimerTask() {
				@Override
				public void run() {
					sendHeartbeat();
				}
			};
			
			int delay = 500;
			double frequency = 20.0;
			// 1000 / 20 gives a 50 ms period after a 500 ms delay, so the heartbeat command goes
			// out every 100 ms.
			final int period = (int)(1000.0D / frequency);
			heartbeatTimer.schedule(heartBeatTask, delay, period);
			// connection must be non-null when the heartbeat starts.
			connection.setReadTimeout(5000);
		}
	}
	
	@Override
	public void setCallback(Source.Callback listener) {
		this.listener = listener;
	}

	@Override
	public void setDataProvider(Source.DataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
	
	@Override
	public void stopHeartbeat() {
		synchronized(this) {
			if(!heartbeatRunning) {
				return;
			}
			
			if(heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
				heartbeatCount = 0;
			}
			
			heartbeatRunning = false;
		}
	}

	public void sendHeartbeat() {
		if(dataProvider == null) {
			return;
		}
		
		// Every second tick carries the heartbeat command, the others an empty one
		heartbeatCount++;
		String command;
		if(heartbeatCount % 2 == 0) {
			command = Command.HEART_BEAT.toString();
		}else{
			command = "";
		}
		
		if(connection == null) {
			return;
		}
		
		byte[] data = dataProvider.getBytes(command);
		if(data == null || data.length <= 0|| connection == null) {
			return;
		}
	
		connection.write(data, 2000);
	}
	
	public class ReceiveThread extends Thread {

		public ArrayList<byte[]> queue = new ArrayList<>();
		public int queuedBytes = 0;
		public volatile boolean stopped = false;
		
		public void enqueue(byte[] data) {
			boolean wait = false;
			synchronized(queue) {
				queue.add(data);
				queuedBytes += data.length;
				// Above 84000 queued bytes the producer sleeps 10 ms after adding; the data is
				// still queued, never dropped.
				if(queuedBytes > 84000) {
					wait = true;
				}
			}
			
			// Slow the producer down while too much data is queued
			if(wait) {
				try {
					Thread.sleep(10);
				}catch(Exception ie) {
					ie.printStackTrace();
				}
			}
		}
		
		/**
		 * Clears pending packets before setting stopped; the run loop exits at its next check.
		 */
		public void stopReceiving() {
			synchronized(queue) {
				queue.clear();
			}
			stopped = true;
		}
		
		@Override
		public void run() {
			super.run();
			
			int counter = 0;
			while(!stopped) {
				boolean sleep = false;
				byte[] data = null;
				synchronized(queue) {
					// Packets are taken from the front, so they reach the provider in arrival
					// order.
					if(queue.size() > 0) {
						data = queue.get(0);
						queue.remove(0);
						queuedBytes -= data.length;
					}
				}
				
				if(data != null) {
					if(dataProvider != null) {
						Map<String, Object> params = new HashMap<>();
						params.put("socket", data);
						dataProvider.onUpdate(params);
					}
				}else{
					sleep = true;
				}
				
				// Idle: wait 10 ms; busy: yield 1 ms after every 10 packets
				int interval = 10;
				if(sleep) {
					counter = 0;
				}else {
					counter++;
					if(counter >= 10) {
						sleep = true;
						interval = 1;
						counter = 0;
					}
				}
				
				if(!sleep) {
					continue;
				}
				
				try {
					Thread.sleep(interval);
				}catch(Exception ie) {
					ie.printStackTrace();
				}
			}
		}
		
	}
	
}
