/*
 * NeoForge entry point: the loader builds this mod class, whose constructor runs the shared
 * ConnectionPacketFixer.init setup.
 */
package none.alchemy.connectionpacketfixer.neoforge;

import net.neoforged.fml.common.Mod;

import none.alchemy.connectionpacketfixer.ConnectionPacketFixer;

@Mod(value = "connectionpacketfixer")
public final class ConnectionPacketFixerNeoForge {
    public ConnectionPacketFixerNeoForge() {
        ConnectionPacketFixer.init();
    }
}
