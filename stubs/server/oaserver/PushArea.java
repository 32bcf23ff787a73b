package oaserver;

/**
 * Endpoints of the stand-in server for push registration, notifications and background work.
 */
class PushArea {
    static void register(OaServer s) {
    }
}
