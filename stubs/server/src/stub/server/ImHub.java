/*
 * Part of the backend stand-in (see Backend): the IM push side that service.im.ImService connects to.
 * Protocol: JSON lines over TCP on the HTTP port + 1. A client sends {"op":"join","room":"101","im_id":"100001"}
 * (joining another room leaves the one before); the server sends each ImMessage of that room as one JSON line.
 * It tracks which clients are in which room; a join or a leave pushes the room's counters (IM type 3),
 * a join with the joiner's nickname when its im_id is a user's.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts TCP clients on daemon threads and reads newline-separated JSON from each, skipping lines
 * that fail to parse; only a "join" op with a room moves a client, while other ops are ignored.
 * Each join and each disconnect calls the backend's pushCounters for the affected rooms while
 * holding the backend's lock. The push and count methods pick clients by their current room, and
 * close shuts the listener and every client.
 */
final class ImHub {
    final Backend backend;
    final ServerSocket server;
    final Set<Client> clients = ConcurrentHashMap.newKeySet();

    final class Client {
        final Socket socket;
        final Writer out;
        volatile String room, imId;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    JsonObject op;
                    try {
                        op = Backend.GSON.fromJson(line, JsonObject.class);
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (op != null && "join".equals(str(op, "op"))) join(this, str(op, "room"), str(op, "im_id"));
                }
            } catch (IOException ignored) {
            } finally {
                clients.remove(this);
                close();
                synchronized (backend) {
                    backend.pushCounters(room);
                }
            }
        }
    }

    ImHub(Backend backend, ServerSocket server) {
        this.backend = backend;
        this.server = server;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Client c = new Client(server.accept());
                    clients.add(c);
                    Thread t = new Thread(c::read, "im-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "im-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void join(Client c, String room, String imId) {
        String old = c.room;
        c.imId = imId;
        if (room == null || room.equals(old)) return;
        c.room = room;
        synchronized (backend) {
            backend.pushCounters(old);
            backend.pushCounters(room, imId);
        }
    }

    int count(String room) {
        int n = 0;
        for (Client c : clients) if (room.equals(c.room)) n++;
        return n;
    }

    void push(String room, String line) {
        for (Client c : clients) if (room.equals(c.room)) c.send(line);
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients) c.close();
        clients.clear();
    }
}
