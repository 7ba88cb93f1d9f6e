// Stand-in for the vendor's PalmUSBManagerListener (palm-vein SDK USB callback): permission checks
// and USB attach/detach events.
package com.solderex.palmvein.usb.utils;

/**
 * Receives what {@link PalmUSBManager} learns about USB devices.
 */
public interface PalmUSBManagerListener {

    /**
     * The outcome of a permission check; see {@link PalmUSBManager} for the status values.
     */
    void onCheckPermission(int status);

    /**
     * A USB device was attached.
     */
    void onUSBArrived();

    /**
     * A USB device was detached.
     */
    void onUSBRemoved();
}
