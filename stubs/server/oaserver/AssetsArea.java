package oaserver;

/**
 * Endpoints of the stand-in server for assets, asset pickers and the document repository.
 */
class AssetsArea {
    static void register(OaServer s) {
    }
}
