// Stand-in for Minecraft's SkipPacketException: an encoder failure that leaves the connection open.
package net.minecraft.network;

import io.netty.handler.codec.EncoderException;

public class SkipPacketException extends EncoderException {
    public SkipPacketException(Throwable cause) {
        super(cause);
    }
}
