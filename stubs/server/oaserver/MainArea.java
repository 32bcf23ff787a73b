package oaserver;

/**
 * Endpoints of the stand-in server for the main page: item definitions, badge counts.
 */
class MainArea {
    static void register(OaServer s) {
    }
}
