package org.zendeza.event;

/**
 * The navigation keys a DeviceControl sends to the cloud phone; getKey() gives the number that
 * setControlEvent switches on.
 */
public enum ControlEvent {
    CONTROL_EVENT_BACK(111),
    CONTROL_EVENT_HOME(112),
    CONTROL_EVENT_MENU(113);

    private final int key;

    ControlEvent(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
