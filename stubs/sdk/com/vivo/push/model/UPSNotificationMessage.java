// Stand-in for the Vivo Push SDK class com.vivo.push.model.UPSNotificationMessage, which no
// registry serves; the app reads none of its members.
package com.vivo.push.model;

public class UPSNotificationMessage {
}
