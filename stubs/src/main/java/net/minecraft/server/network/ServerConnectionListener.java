// Stand-in for Minecraft's ServerConnectionListener; its first anonymous class builds the game's pipeline.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketDecoder;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.Varint21FrameDecoder;

public class ServerConnectionListener {
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

    public void startTcpServerListener(InetAddress address, int port) {
        new ServerBootstrap().channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                // Unlike Minecraft, which adds decompress only after login turns compression on,
                // decompression runs here from the first frame, and there is no legacy-query
                // handler.
                channel.pipeline()
                        .addLast("timeout", new ReadTimeoutHandler(30))
                        .addLast("splitter", new Varint21FrameDecoder())
                        .addLast("decompress", new CompressionDecoder(256, true))
                        .addLast("decoder", new PacketDecoder())
                        .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                        .addLast("encoder", new PacketEncoder());
                Connection connection = new Connection();
                ServerConnectionListener.this.connections.add(connection);
                connection.setListener(new ServerLoginPacketListenerImpl(connection));
                channel.pipeline().addLast("packet_handler", connection);
            }
        }).group(this.eventLoopGroup).localAddress(address, port).bind().syncUninterruptibly();
    }

    public List<Connection> getConnections() {
        return this.connections;
    }

    public void tick() {
        synchronized (this.connections) {
            this.connections.removeIf(connection -> !connection.isConnecting() && !connection.isConnected());
            // Unlike Minecraft, exceptions from a connection's tick are not caught per connection.
            this.connections.forEach(Connection::tick);
        }
    }
}
