// Stand-in for Minecraft's server entry point: listens on loopback (--port N, default 25565) and ticks every 50 ms.
package net.minecraft.server;

import java.net.InetAddress;

import net.minecraft.server.network.ServerConnectionListener;

import org.slf4j.LoggerFactory;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        ServerConnectionListener listener = new ServerConnectionListener();
        listener.startTcpServerListener(InetAddress.getLoopbackAddress(), port);
        LoggerFactory.getLogger(Main.class).info("Listening on {}:{}", InetAddress.getLoopbackAddress().getHostAddress(), port);
        while (true) {
            listener.tick();
            // A fixed 50 ms sleep after each tick; Minecraft schedules ticks against a clock.
            Thread.sleep(50L);
        }
    }
}
