package oaserver;

/**
 * Endpoints of the stand-in server for administrative, finance and HR applications, salary.
 */
class AppsArea {
    static void register(OaServer s) {
    }
}
