package oaserver;

/**
 * Endpoints of the stand-in server for the Me tab: profile, avatar, feedback, QR actions.
 */
class MeArea {
    static void register(OaServer s) {
    }
}
