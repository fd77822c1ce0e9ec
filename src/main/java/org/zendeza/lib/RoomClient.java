package org.zendeza.lib;

/**
 * The room a MySurfaceViewRenderer may be created for (its third constructor keeps it); nothing
 * calls into it.
 */
public class RoomClient {
}
