/*
 * Stand-in for the control room's Contact ID receiver, the TCP peer of ContactIdReporter, which
 * can't be had here. It listens on 127.0.0.1, reads one writeUTF frame per connection, decrypts it
 * with SecurityUtils' scheme and key, and answers as the reporter expects: the encrypted
 * {"sequence": n} for a new event, or a plain "rejected: replay" for a sequence it already took
 * from that account. It keeps what it received.
 */
package com.mimebex.guardpatrol.stub;

import com.mimebex.guardpatrol.SecurityUtils;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlRoomReceiver implements AutoCloseable {
    private final ServerSocket server;
    private final List<JSONObject> received = new ArrayList<>();
    private final Set<String> taken = new HashSet<>();
    private volatile boolean printEvents;

    /** Listens on the given port of 127.0.0.1; 0 picks a free one. */
    public ControlRoomReceiver(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "control-room-receiver");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The events taken so far, in arrival order. */
    public synchronized List<JSONObject> getReceived() {
        return new ArrayList<>(received);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(answer(in.readUTF()));
                out.flush();
            } catch (Exception e) {
                if (!server.isClosed()) System.err.println("Receiver: " + e.getMessage());
            }
        }
    }

    private synchronized String answer(String frame) throws Exception {
        JSONObject event = new JSONObject(SecurityUtils.decrypt(frame));
        int sequence = event.getInt("sequence");
        if (!taken.add(event.optString("acct") + "/" + sequence)) {
            return "rejected: replay of sequence " + sequence;
        }
        received.add(event);
        if (printEvents) System.out.println("Event " + event);
        return SecurityUtils.encrypt(new JSONObject().put("sequence", sequence).toString());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        ControlRoomReceiver receiver = new ControlRoomReceiver(Integer.parseInt(args[0]));
        receiver.printEvents = true;
        System.out.println("Control room receiver listening on 127.0.0.1:" + receiver.getPort());
        Thread.currentThread().join();
    }
}
