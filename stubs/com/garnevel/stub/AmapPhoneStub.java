/*
 * STAND-IN (test only, not app code): the phone that relays Amap navigation to the car's
 * amap.AmapRelayService. This machine has no such phone, so this plays it on 127.0.0.1: a TCP
 * server the relay connects to (its "amap_relay" preferences point it here), sending
 * newline-delimited JSON frames, and the phone's UDP discovery datagram
 * {"discover":1,"ip":..,"port":..}.
 */
package com.garnevel.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public final class AmapPhoneStub implements Closeable {

    private final ServerSocket mServer;
    private Socket mCar;

    public AmapPhoneStub() throws IOException { this(0); }

    public AmapPhoneStub(int port) throws IOException {
        mServer = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
    }

    /** Beside a running app: waits for the car on the given port, then sends each stdin line as a frame. */
    public static void main(String[] args) throws Exception {
        try (AmapPhoneStub phone = new AmapPhoneStub(Integer.parseInt(args[0]))) {
            while (!phone.awaitCar(60000)) { }
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) if (line.trim().length() > 0) phone.send(line.trim());
        }
    }

    public int port() { return mServer.getLocalPort(); }

    /** Waits for the car to connect (the latest connection is the one send() writes to). */
    public boolean awaitCar(int timeoutMs) throws IOException {
        mServer.setSoTimeout(timeoutMs);
        try {
            mCar = mServer.accept();
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /** One frame, one line. */
    public void send(String json) throws IOException {
        OutputStream os = mCar.getOutputStream();
        os.write((json + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    /** Announces this phone (127.0.0.1 and its TCP port) to the car's discovery port. */
    public void announce(int udpPort) throws IOException {
        byte[] b = ("{\"discover\":1,\"ip\":\"127.0.0.1\",\"port\":" + port() + "}").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udpPort));
        }
    }

    @Override
    public void close() throws IOException {
        if (mCar != null) mCar.close();
        mServer.close();
    }
}
