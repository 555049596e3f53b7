package com.dramerix.manywine.server;

/** Endpoints of the backend stand-in (see MallServer). */
final class SellEndpoints {
    static void register(MallServer server) {
    }
}
