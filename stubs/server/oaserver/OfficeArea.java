package oaserver;

/**
 * Endpoints of the stand-in server for schedule, work diary, address book and CRM lists.
 */
class OfficeArea {
    static void register(OaServer s) {
    }
}
