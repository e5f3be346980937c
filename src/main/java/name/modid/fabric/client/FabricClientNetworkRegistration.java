package name.modid.fabric.client;

import java.util.UUID;

import name.modid.client.net.TeamBallClientData;
import name.modid.net.payload.FaintRevivePayload;
import name.modid.net.payload.TeamBallPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Fabric client-side network registration for both TeamBallPayload and FaintRevivePayload.
 */
public class FabricClientNetworkRegistration {

    /**
     * Each payload type is registered with its codec before the receiver for it is registered
     * below.
     */
    public static void register() {
        // Register S2C payload types on PLAY phase
        PayloadTypeRegistry.playS2C().register(TeamBallPayload.TYPE, TeamBallPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(FaintRevivePayload.TYPE, FaintRevivePayload.STREAM_CODEC);

        // Register receivers
        ClientPlayNetworking.registerGlobalReceiver(TeamBallPayload.TYPE, (payload, context) -> {
            // Execute on render thread to ensure thread-safety
            context.client().execute(() -> {
                // UUID.fromString throws IllegalArgumentException on a malformed string. This
                // happens inside the queued task on the client thread.
                UUID actorUuid = UUID.fromString(payload.actorUuid());
                TeamBallClientData.setTeamData(actorUuid, payload.team());
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(FaintRevivePayload.TYPE, (payload, context) -> {
            // Execute on render thread to ensure thread-safety
            context.client().execute(() -> {
                UUID actorUuid = UUID.fromString(payload.actorUuid());
                // pokemonIndex is the team-list position, the same key the team payload uses as
                // PokemonTeamData.id.
                TeamBallClientData.updateFaintStatus(actorUuid, payload.pokemonIndex(), payload.isFainted());
            });
        });
    }
}
