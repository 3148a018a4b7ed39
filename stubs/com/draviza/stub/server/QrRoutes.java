/*
 * Part of the stand-in for the SDK's game server (see SdkServer).
 */
package com.draviza.stub.server;

class QrRoutes {
    static void register(SdkServer server) {
    }
}
