// Stand-in for the Heytap (OPPO) Push SDK class com.heytap.msp.push.mode.DataMessage, which no
// registry serves; the app reads none of its members.
package com.heytap.msp.push.mode;

public class DataMessage {
}
