package oaserver;

/**
 * Endpoints of the stand-in server for attendance: sign in/out, field sign-in, records, calendar, leave and other applications.
 */
class AttendArea {
    static void register(OaServer s) {
    }
}
