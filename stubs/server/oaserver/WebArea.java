package oaserver;

/**
 * Endpoints of the stand-in server for the web page host's pickers: users, departments, customers, uploads, configured lists.
 */
class WebArea {
    static void register(OaServer s) {
    }
}
