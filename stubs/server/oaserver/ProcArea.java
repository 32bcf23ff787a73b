package oaserver;

/**
 * Endpoints of the stand-in server for processes, work communication and tasks.
 */
class ProcArea {
    static void register(OaServer s) {
    }
}
