/*
 * Replacement of the DNS resolver the profile form's e-mail-domain MX check asks: a UDP responder on
 * 127.0.0.1 answering MX (and ANY) questions from the data's "mxDomains" (domain -> list of mail hosts,
 * preferences 10, 20, ...); unknown domains get NXDOMAIN.
 */
package stubs.server;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Answers DNS questions on a daemon thread from the data's mxDomains, matching only the whole
 * name, so a subdomain of a listed domain gets NXDOMAIN. Unlike a real recursive resolver, it sets
 * RA but never recurses: any name that is not listed gets NXDOMAIN, and the MX records of a listed
 * domain get a fixed TTL of 300 and preferences 10, 20, ... in list order.
 */
final class DnsResponder {
    private final DatagramSocket socket;

    DnsResponder(InetAddress address, int port) throws IOException {
        socket = new DatagramSocket(port, address);
        Thread thread = new Thread(this::loop, "local-dns");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    private void loop() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] query = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), query, 0, query.length);
                byte[] reply = answer(new Message(query)).toWire(512);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException ignored) {
                // a bad packet or the socket closing: go on or leave the loop
            }
        }
    }

    private static Message answer(Message query) throws IOException {
        Record question = query.getQuestion();
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) reply.getHeader().setFlag(Flags.RD);
        reply.getHeader().setFlag(Flags.RA);
        if (question == null) {
            reply.getHeader().setRcode(Rcode.FORMERR);
            return reply;
        }
        reply.addRecord(question, Section.QUESTION);
        String domain = question.getName().toString(true).toLowerCase();
        JsonObject mxDomains = LocalServers.data == null ? null : LocalServers.obj(LocalServers.data, "mxDomains");
        String key = null;
        if (mxDomains != null) {
            for (String candidate : mxDomains.keySet()) {
                if (candidate.equalsIgnoreCase(domain)) key = candidate;
            }
        }
        if (key == null) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.MX || question.getType() == Type.ANY) {
            List<String> hosts = LocalServers.strings(mxDomains, key);
            for (int i = 0; i < hosts.size(); i++) {
                reply.addRecord(new MXRecord(question.getName(), question.getDClass(), 300, (i + 1) * 10,
                        Name.fromString(hosts.get(i), Name.root)), Section.ANSWER);
            }
        }
        return reply;
    }
}
