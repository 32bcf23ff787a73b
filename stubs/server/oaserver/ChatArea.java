package oaserver;

/**
 * Endpoints of the stand-in server for messages and chat: conversations, groups, short messages, message centre, notices, files.
 */
class ChatArea {
    static void register(OaServer s) {
    }
}
