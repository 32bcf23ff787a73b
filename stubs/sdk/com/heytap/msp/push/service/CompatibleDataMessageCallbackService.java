// Stand-in for the Heytap (OPPO) Push SDK class
// com.heytap.msp.push.service.CompatibleDataMessageCallbackService, which no registry serves;
// only the members this app calls.
package com.heytap.msp.push.service;

/**
 * The same service for older ColorOS, declared in the manifest with action
 * com.coloros.mcs.action.RECEIVE_MCS_MESSAGE.
 */
public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
