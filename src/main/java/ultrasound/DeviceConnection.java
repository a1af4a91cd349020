/*
 * Keeps a two-socket link to the probe, with commands on port 5002 and data on port 5003, driven
 * by a heartbeat thread that ticks about every 100 ms. While disconnected, every tenth tick calls
 * connect(). Once both sockets report connected, onSocketStateChanged marks the link up and starts
 * a SendQueueThread. Received bytes are copied, queued, and handed to the ScanDevice on that queue
 * thread. onSocketClosed marks the link down and stops the queue thread, so the next connection
 * starts a fresh one.
 */
package ultrasound;

import java.util.ArrayList;

public class DeviceConnection {

    /** The probe's address: one setting, system property "probe.host"; tests and the start set 127.0.0.1. */
    public static String HOST = System.getProperty("probe.host", "192.168.1.1");

    public static final int PORT_CMD = 5002;
    public static final int PORT_DATA = 5003;


    public ScanDevice device;
    /**
     * Copied from HOST when the object is created, so a later change to HOST only affects objects
     * created after it.
     */
    public String host = HOST;
    public SocketConnection cmdSocket;
    public SocketConnection dataSocket;
    /**
     * Counts heartbeat calls; it sets the reconnect interval and is passed to device.readFrame.
     */
    public int tick = 0;
    public HeartbeatThread heartbeatThread = null;
    /**
     * Fixed four-byte payload written to the command socket on each connected tick.
     */
    public byte[] heartbeatPacket = new byte[4];


    /**
     * In this class it is set true only in onSocketStateChanged, once both sockets are connected,
     * and set false only in onSocketClosed.
     */
    public boolean connected = false;

    // Thread control
    public Object lock = new Object();

    /**
     * Guarded by lock; created on the rising edge of connected and dropped when a socket closes.
     */
    public SendQueueThread sendQueue = null;

    public DeviceConnection(ScanDevice device){
        this.device = device;
    }



    public String getTransportName(){
        return "WIFI";
    }



    /**
     * Creates each missing socket and tags it 2 or 3 so onDataReceived can tell them apart, then
     * connects any socket that is down; sockets that are still up are reused.
     */
    public void connect() {


        if (cmdSocket == null) {
            cmdSocket = new SocketConnection(this);
            // command socket
            cmdSocket.state = 2;
        }

        if (!cmdSocket.isConnected()) {
            cmdSocket.connect(host, PORT_CMD, 990);
        }

        if (dataSocket == null) {
            dataSocket = new SocketConnection(this);
            // data socket
            dataSocket.state = 3;
        }

        if (!dataSocket.isConnected()) {
            dataSocket.connect(host, PORT_DATA, 990);
        }



    }



    public String getModeName() {
        return "DF";
    }


    /**
     * Closes and drops both sockets so the next connect() builds new ones; it does not change
     * connected itself.
     */
    public void disconnect() {

        if (cmdSocket != null) {
            cmdSocket.disconnect();
            cmdSocket = null;
        }

        if (dataSocket != null) {
            dataSocket.disconnect();
            dataSocket = null;
        }


    }





    public synchronized boolean isConnected() {
        return connected;
    }

    public void onSocketStateChanged(SocketConnection socket) {

        boolean lastState = connected;

        // Only marks the link as connected; a lost socket is handled in onSocketClosed
        if ((dataSocket != null && dataSocket.isConnected()) &&
                (cmdSocket != null && cmdSocket.isConnected())) {
            this.connected = true;
        }



        // Runs on every state-change callback while connected, so the read timeouts are reapplied
        // even when the link was already up.
        if (connected) {

            if (cmdSocket != null) {
                cmdSocket.setReadTimeout(0);

            }
            if (dataSocket != null) {
                dataSocket.setReadTimeout(5000);
            }


        }

        // Notifies the device only on a real transition, which here can only be false to true.
        if (lastState != connected) {

            device.setTransportPaused(connected);
        }


        // Starts the queue thread only on the rising edge; the null check under lock keeps a
        // second thread from starting.
        if (!(lastState) && connected) {

            synchronized (lock){
                if(sendQueue == null) {
                    sendQueue = new SendQueueThread();
                    sendQueue.setPriority(Thread.NORM_PRIORITY);
                    sendQueue.start();
                }
            }

        }


    }

    public void onDataReceived(SocketConnection socket, byte[] data, int length) {



        // Example: a 10-byte read becomes a new 10-byte array. A length of 0 or less leaves data
        // null, so nothing is queued, but the read timeout is still reset.
        if(length > 0) {

            // The socket reuses its buffer for the next read, so a full read is copied too.
            if (data.length >= length) {
                byte[] dataResponse = new byte[length];
                System.arraycopy(data, 0, dataResponse, 0, length);
                data = dataResponse;
            }

        }
        else{
            data = null;
        }



        // Sockets are matched by the tag set in connect(): 2 for the command socket and 3 for the
        // data socket.
        if (cmdSocket != null && socket.state == cmdSocket.state) {

            if(data != null && device != null){

                // Reads sendQueue once into a local, so a concurrent onSocketClosed that nulls the
                // field cannot strike between the check and the call.
                SendQueueThread queue = sendQueue;
                if(queue != null) {
                    // Command-socket bytes go to the frame queue, which feeds device.onFrameRead.
                    queue.enqueueFrame(data);
                }
            }

            socket.setReadTimeout(0);

        }
        else if(dataSocket != null && socket.state == dataSocket.state){

            if(data != null && device != null){


                SendQueueThread queue = sendQueue;
                if(queue != null) {
                    // Data-socket bytes go to the control queue, which feeds device.onFrameSent.
                    queue.enqueueControl(data);
                }
            }

            socket.setReadTimeout(5000);
        }


    }

    public void onSocketClosed(SocketConnection socket) {

        boolean lastState = connected;

        this.connected = false;

        // Unpauses only if the link had been up, so repeated closes notify the device once.
        if (lastState) {
            device.setTransportPaused(false);
        }
        // Stops the queue thread and discards its pending data; clearing the reference lets the
        // next rising edge in onSocketStateChanged start a new thread.
        if(!this.connected) {
            synchronized (lock) {
                if (sendQueue != null) {
                    sendQueue.clearQueues();
                    sendQueue = null;
                }
            }
        }


    }


    /**
     * Example: with the thread's 100 ms sleep, ticks 10, 20 and 30 retry the connection, roughly
     * once a second.
     */
    public synchronized void heartbeat() {

        tick++;

        // Retry the connection every 10 ticks while disconnected
        if (!isConnected()) {
            if (tick % 10 == 0) {
                connect();
            }

            return;
        }

        // Ping the control socket
        if (cmdSocket != null) {
            cmdSocket.queueWrite(heartbeatPacket, 2000);
        }

        // Send the device's request for this tick on the data socket
        if(device != null) {
            // A null result means the device has nothing to send this tick, so nothing is written.
            byte[] data = device.readFrame(tick);
            if(data != null && dataSocket != null) {
                dataSocket.queueWrite(data, 2000);
            }
        }


    }


    public synchronized void startHeartbeat(){

        // Returns early if a thread is already running, so repeated calls don't start a second
        // one.
        if((heartbeatThread != null)
                && heartbeatThread.isRunning() ){
            return;
        }


        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();

    }


    /**
     * Only flags the thread to stop; it exits after its current sleep. Both sockets are then
     * closed.
     */
    public synchronized void stopHeartbeat(){

        if(heartbeatThread != null){
            heartbeatThread.stopRunning();
        }
        heartbeatThread = null;
        disconnect();
    }


    public class HeartbeatThread extends Thread {

        /**
         * Cleared by stopRunning; checked at the loop head and again under the outer lock.
         */
        public boolean running = true;

        public HeartbeatThread(){
            super();
        }


        public void stopRunning() {
            this.running = false;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {

            while(running){
                synchronized (DeviceConnection.this) {
                    // Rechecked under the lock, so a stop that came while this thread waited for
                    // the lock prevents one more heartbeat.
                    if (running) {
                        heartbeat();
                    }
                }
                try {
                    // Sets the tick period to about 100 ms; it sleeps outside the lock so other
                    // synchronized methods can run meanwhile.
                    Thread.sleep(100);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }


        }
    }




    /**
     * Moves received data off the socket callbacks onto a single thread that calls the device; it
     * runs until clearQueues sets stopped.
     */
    public class SendQueueThread extends Thread {

        public ArrayList<byte[]> frameQueue = new ArrayList<>();
        /**
         * Bytes currently held in frameQueue, updated under its lock on every add and remove.
         */
        public int queuedBytes = 0;
        public ArrayList<byte[]> controlQueue = new ArrayList<>();
        public boolean stopped = false;

        public SendQueueThread(){
            super();
        }

        public void enqueueFrame(byte[] data) {
            boolean wait = false;
            synchronized (frameQueue) {
                frameQueue.add(data);

                queuedBytes += data.length;
                // Example: at exactly 84,000 queued bytes there is no wait; one more byte passes
                // the limit, and the caller sleeps 10 ms after releasing the lock.
                if(queuedBytes>1000*84){
                    wait = true;
                }
            }
            // Throttle the producer while too much data is queued
            if (wait) {
                try{
                    Thread.sleep(10);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void enqueueControl(byte[] data) {
            synchronized (controlQueue) {
                controlQueue.add(data);
            }
        }

        public void clearQueues(){
            synchronized (frameQueue) {
                frameQueue.clear();
            }
            synchronized (controlQueue) {
                controlQueue.clear();
            }
            // Ends the run loop after its current pass; queued data is discarded rather than
            // delivered.
            stopped = true;
        }

        @Override
        public void run() {
            super.run();

            while(!stopped) {
                // Each pass takes at most one frame and one control item, so neither queue starves
                // the other, and the device callbacks run outside the queue locks.
                while (frameQueue.size() > 0 || controlQueue.size() > 0) {


                    byte[] data = null;
                    synchronized (frameQueue) {
                        if (frameQueue.size() > 0) {
                            data = frameQueue.get(0);
                            frameQueue.remove(0);
                            queuedBytes -= data.length;
                        }
                    }

                    if (data != null) {
                        device.onFrameRead(data);
                    }

                    byte[] control = null;

                    synchronized (controlQueue) {
                        if (controlQueue.size() > 0) {
                            control = controlQueue.get(0);
                            controlQueue.remove(0);
                        }
                    }

                    if (control != null) {
                        device.onFrameSent(control);
                    }


                }

                try {
                    // Idle poll interval while both queues are empty.
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



}
