/*
 * Every packet body the tests build starts with a VarInt 0, the size field that CompressionDecoder
 * reads as not compressed, followed by the packet id and its fields. Client.send then adds the
 * outer VarInt length frame. The first Client made without a port starts the server, which stays
 * in static fields for the rest of the JVM. config writes the file before reloading, so a test's
 * settings hold from that call on.
 */
package none.alchemy.connectionpacketfixer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.server.network.ServerConnectionListener;

import none.alchemy.connectionpacketfixer.config.FixerConfig;

/** Writes the config for a test, runs one loopback server for the test JVM, and speaks its wire format. */
final class TestSupport {
    /**
     * Null until serverPort() first runs. Tests read the server's connections through this field.
     */
    static ServerConnectionListener server;
    private static int serverPort;

    private TestSupport() {
    }

    // Writes the config file as given (missing keys take their defaults) and reloads it.
    static void config(String json) throws IOException {
        // Files.writeString does not create the config directory, so it must exist before the
        // first call.
        Files.writeString(Path.of("config", "connectionpacketfixer.json"), json);
        FixerConfig.reload();
    }

    static String entry(String key, Object value) {
        // Nests the key inside a group of the same name: entry("logintimeout", 7) gives
        // {"logintimeout":{"logintimeout":7}}. The value goes in by its string form, unquoted,
        // which suits numbers and booleans.
        return "{\"" + key + "\":{\"" + key + "\":" + value + "}}";
    }

    /**
     * synchronized so two callers cannot both see null and start two listeners.
     */
    static synchronized int serverPort() throws IOException {
        if (server == null) {
            serverPort = freePort();
            server = new ServerConnectionListener();
            server.startTcpServerListener(InetAddress.getByName("127.0.0.1"), serverPort);
        }
        return serverPort;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, leaving the
        // number for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static ByteBuf packet(int id) {
        // packet(0x7F) gives the two bytes 0 and 0x7F: the size 0 first, then the id.
        return VarInt.write(VarInt.write(Unpooled.buffer(), 0), id);
    }

    static ByteBuf hello(String name) {
        ByteBuf buf = packet(0x00);
        new FriendlyByteBuf(buf).writeUtf(name);
        return buf;
    }

    static ByteBuf compressed(ByteBuf packet) {
        // skipBytes(1) drops the leading size byte 0 that packet() wrote. The rest is deflated and
        // prefixed with its plain length, which CompressionDecoder compares with the inflated
        // size. For hello("Kim") there are 5 plain bytes and the prefix is 5.
        byte[] plain = ByteBufUtil.getBytes(packet.skipBytes(1));
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        // 64 spare bytes are allowed because deflating a short input can come out longer than the
        // input. Only the count that deflate returns is copied.
        byte[] deflated = new byte[plain.length + 64];
        return VarInt.write(Unpooled.buffer(), plain.length).writeBytes(deflated, 0, deflater.deflate(deflated));
    }

    static final class Client implements AutoCloseable {
        final Socket socket = new Socket();

        Client(String sourceAddress) throws IOException {
            this(sourceAddress, serverPort());
        }

        Client(String sourceAddress, int port) throws IOException {
            // Binding to the given 127.0.0.x address before connecting makes the server see the
            // connection as coming from it. Port 0 picks any local port.
            this.socket.bind(new InetSocketAddress(sourceAddress, 0));
            this.socket.connect(new InetSocketAddress("127.0.0.1", port));
        }

        Client send(ByteBuf body) throws IOException {
            // Prefixes the body with its length as a VarInt. writeBytes drains the body's readable
            // bytes, so a given buffer can be sent only once.
            this.socket.getOutputStream().write(ByteBufUtil.getBytes(VarInt.write(Unpooled.buffer(), body.readableBytes()).writeBytes(body)));
            return this;
        }

        // Whether the server closes the connection within the time, with nothing sent before.
        boolean closedWithin(int millis) throws IOException {
            this.socket.setSoTimeout(millis);
            try {
                // -1 means an orderly close. A SocketException such as a reset also counts as
                // closed, and a timeout counts as still open. Any byte the server sends first
                // makes the result false.
                return this.socket.getInputStream().read() == -1;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (SocketException e) {
                return true;
            }
        }

        // Reads a login-finished packet (short enough for a one-byte length) and returns its name.
        String loginName() throws IOException {
            // Without a timeout, a server that never answers would block the read forever.
            this.socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(in.readNBytes(in.readUnsignedByte())));
            // Expects the size 0 of an uncompressed packet, then id 0x02.
            if (buf.readVarInt() != 0 || buf.readVarInt() != 0x02) {
                throw new IOException("not a login-finished packet");
            }
            // Skips the 16 bytes of the player's UUID, two longs, that come before the name.
            return buf.skipBytes(16).readUtf();
        }

        @Override
        public void close() throws IOException {
            this.socket.close();
        }
    }
}
