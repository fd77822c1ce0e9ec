/*
 * Builds one of four control messages through a static factory and turns it, on demand, into a
 * big-endian byte stream for the cloud phone. Each factory sets the type and only the fields that
 * type writes. The other fields keep their defaults, and toInputStream() ignores them, because its
 * switch picks the field layout from the type. No code here changes a message after its factory
 * returns it.
 */
package org.zendeza.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A control message the cloud phone parses, sent over the data channel. toInputStream() gives its
 * bytes, big-endian: type u8 first, then the type's fields.
 */
public final class ControlMessage {

    public static final int TYPE_INJECT_KEYCODE = 0;
    public static final int TYPE_INJECT_TOUCH_EVENT = 2;
    public static final int TYPE_GET_CLIPBOARD = 8;
    public static final int TYPE_SET_CLIPBOARD = 9;

    private int type;
    private int action;
    private int keycode;
    private int repeat;
    private int metaState;
    private long pointerId;
    private int x;
    private int y;
    private int screenWidth;
    private int screenHeight;
    private float pressure;
    private int actionButton;
    private int buttons;
    private long sequence;
    private String text;
    private boolean paste;
    private int copyKey;

    private ControlMessage() {
    }

    public static ControlMessage createInjectKeycode(int action, int keycode, int repeat, int metaState) {
        ControlMessage msg = new ControlMessage();
        msg.type = TYPE_INJECT_KEYCODE;
        msg.action = action;
        msg.keycode = keycode;
        msg.repeat = repeat;
        msg.metaState = metaState;
        return msg;
    }

    /**
     * The last argument goes as the trailing i32 (MySurfaceViewRenderer passes the pointer count).
     */
    public static ControlMessage createInjectTouchEvent(int action, long pointerId, int x, int y, int screenWidth,
            int screenHeight, float pressure, int actionButton, int buttons) {
        ControlMessage msg = new ControlMessage();
        msg.type = TYPE_INJECT_TOUCH_EVENT;
        msg.action = action;
        msg.pointerId = pointerId;
        msg.x = x;
        msg.y = y;
        msg.screenWidth = screenWidth;
        msg.screenHeight = screenHeight;
        msg.pressure = pressure;
        msg.actionButton = actionButton;
        msg.buttons = buttons;
        return msg;
    }

    public static ControlMessage createSetClipboard(long sequence, String text, boolean paste) {
        ControlMessage msg = new ControlMessage();
        msg.type = TYPE_SET_CLIPBOARD;
        msg.sequence = sequence;
        msg.text = text;
        msg.paste = paste;
        return msg;
    }

    public static ControlMessage createGetClipboard(int copyKey) {
        ControlMessage msg = new ControlMessage();
        msg.type = TYPE_GET_CLIPBOARD;
        msg.copyKey = copyKey;
        return msg;
    }

    /** Pressure 0..1 as unsigned 16-bit fixed point: 1 gives 0xffff. */
    private static int toFixedPoint16(float value) {
        // Pressure outside 0..1 is clamped first, so -0.2 sends 0 and 1.3 sends 0xffff.
        if (value < 0f) value = 0f;
        if (value > 1f) value = 1f;
        // Scaling by 0x10000 maps 0.5 to 0x8000. The value 1 needs its own case because 1 ×
        // 0x10000 = 0x10000 does not fit in 16 bits: writeShort keeps only the low bits, which
        // would send 0.
        return value == 1f ? 0xffff : (int) (value * 0x10000);
    }

    public InputStream toInputStream() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // writeByte keeps only the low 8 bits, so the type, action, copyKey and paste byte
            // must each fit in 0..255.
            out.writeByte(type);
            switch (type) {
                case TYPE_INJECT_KEYCODE:
                    out.writeByte(action);
                    out.writeInt(keycode);
                    out.writeInt(repeat);
                    out.writeInt(metaState);
                    break;
                case TYPE_INJECT_TOUCH_EVENT:
                    out.writeByte(action);
                    out.writeLong(pointerId);
                    out.writeInt(x);
                    out.writeInt(y);
                    // writeShort keeps only the low 16 bits, so a screen size above 65535 wraps
                    // around.
                    out.writeShort(screenWidth);
                    out.writeShort(screenHeight);
                    out.writeShort(toFixedPoint16(pressure));
                    out.writeInt(actionButton);
                    out.writeInt(buttons);
                    break;
                case TYPE_GET_CLIPBOARD:
                    out.writeByte(copyKey);
                    break;
                case TYPE_SET_CLIPBOARD:
                    // text must not be null, because a NullPointerException from getBytes is not
                    // caught by the IOException handler below.
                    byte[] raw = text.getBytes(StandardCharsets.UTF_8);
                    out.writeLong(sequence);
                    out.writeByte(paste ? 1 : 0);
                    // The length is the UTF-8 byte count, not the char count, so "é" counts as 2.
                    out.writeInt(raw.length);
                    out.write(raw);
                    break;
            }
            out.flush();
        } catch (IOException e) {
            // All writes go to memory. If an IOException were still thrown, the caller gets null
            // rather than a partial message.
            return null;
        }
        // Every call serialises again into a new stream, so two calls give two independent
        // streams.
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
