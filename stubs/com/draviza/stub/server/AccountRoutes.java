/*
 * Part of the stand-in for the SDK's game server (see SdkServer).
 */
package com.draviza.stub.server;

public class AccountRoutes {
    /** The uid of the account that this access token belongs to; null for an unknown token. */
    public static String uidForToken(String accessToken) {
        return null;
    }

    static void register(SdkServer server) {
    }
}
