/*
 * Receives UDP datagrams on a configured port in a background thread and hands each payload to a
 * DataListener. When nothing has arrived for more than three seconds, the listener receives null
 * instead. getInstance keeps one shared receiver, created with the first listener it is given.
 * setPort must be called before startReceiving, because the thread binds the port only when it
 * runs. stopReceiving marks the thread stopped and closes its socket, which ends a blocked
 * receive.
 */
package app.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;

public class UdpReceiver {
    public static UdpReceiver instance;
    public int port;
    public ReceiveThread receiver;
    public DataListener listener;

    public UdpReceiver(DataListener listener) {
        this.listener = listener;

    }

    public static UdpReceiver getInstance(DataListener listener) {
        // Only the first call creates the instance; a listener passed on any later call is
        // dropped.
        if (instance == null) {
            instance = new UdpReceiver(listener);


        }
        return instance;
    }

    public void startReceiving() {
        // A second start while a thread exists does nothing; after stopReceiving clears it, a new
        // thread binds the port again.
        if (receiver == null) {
            receiver = new ReceiveThread();
            receiver.start();
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void stopReceiving() {
        if (receiver != null) {
            receiver.halt();
            // Clearing the reference lets the next startReceiving build a fresh thread.
            receiver = null;
        }
    }

    public static interface DataListener {
        public void onData(byte[] data);
    }

    public class ReceiveThread extends Thread {

        public volatile DatagramSocket socket;
        /**
         * Starts at thread construction, so the three-second silence timer counts from then until
         * the first packet arrives.
         */
        public Date lastReceived = new Date();
        public volatile boolean stopped = false;

        public void halt() {
            stopped = true;
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        @Override
        public void run() {
            super.run();

            // Closes a socket already held by this thread and waits 100 ms before binding a new
            // one.
            if (socket != null) {
                socket.close();
                socket = null;
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                socket = new DatagramSocket(port);
                // The 500 ms timeout makes receive throw periodically, so the loop can recheck
                // stopped and the silence timer; if binding fails, socket stays null and only the
                // null-data branch runs.
                socket.setSoTimeout(500);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            while (!stopped) {

                // Datagrams longer than 1024 bytes are cut to the buffer. copyOf trims to the
                // received length, so a 200-byte datagram yields a 200-byte array.
                byte[] buf = new byte[1024];
                DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                try {
                    // Reading the volatile field once means a concurrent halt() that nulls it
                    // cannot change the socket between the check and the receive.
                    DatagramSocket current = socket;
                    if (current != null) {
                        current.receive(recvPacket);
                        byte[] receivedData = Arrays.copyOf(buf, recvPacket.getLength());
                        if (listener != null) {
                            listener.onData(receivedData);
                        }
                        lastReceived = new Date();
                    } else if ((System.currentTimeMillis() - lastReceived.getTime() > 3000)
                            && listener != null) {
                        listener.onData(null);
                    }
                } catch (IOException e) {

                    // Timeouts and a socket closed by halt() end up here; after 3000 ms without
                    // data, the listener gets null on each such pass.
                    if ((System.currentTimeMillis() - lastReceived.getTime() > 3000)
                            && listener != null) {
                        listener.onData(null);
                    }
                }
                try {
                    // Every pass pauses 500 ms, whether or not a packet arrived.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A halt() that came before the bind left this socket open: release the port.
            DatagramSocket last = socket;
            if (last != null) last.close();
        }

    }

}
