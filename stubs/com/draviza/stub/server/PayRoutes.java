/*
 * Part of the stand-in for the SDK's game server (see SdkServer).
 */
package com.draviza.stub.server;

class PayRoutes {
    static void register(SdkServer server) {
    }
}
