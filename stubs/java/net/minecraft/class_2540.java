// Stand-in for Minecraft's FriendlyByteBuf (intermediary class_2540): bytes written, then read back in order.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int readIndex;

    private byte readByte() {
        if (readable == null || readable.length != written.size()) {
            readable = written.toByteArray();
        }
        if (readIndex >= readable.length) {
            throw new IndexOutOfBoundsException("Nothing left to read at " + readIndex);
        }
        return readable[readIndex++];
    }

    public class_2540 writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
        return this;
    }

    /**
     * No five-byte limit here: the game throws on a longer VarInt, while this loop keeps reading.
     */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * No length limit is checked here, unlike the game, which throws past 32767 characters.
     */
    public class_2540 method_10814(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        written.writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        byte[] bytes = new byte[method_10816()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = readByte();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
