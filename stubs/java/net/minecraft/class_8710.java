// Stand-in for Minecraft's CustomPacketPayload (intermediary class_8710) and its Type.
package net.minecraft;

public interface class_8710 {

    class_9154<? extends class_8710> method_56479();

    /** A codec from a writer (payload, buffer) and a reader (buffer to payload). */
    static <B, T extends class_8710> class_9139<B, T> method_56484(class_9143<B, T> writer, class_9141<B, T> reader) {
        return new class_9139<>() {
            @Override
            public T decode(B buf) {
                return reader.decode(buf);
            }

            @Override
            public void encode(B buf, T value) {
                writer.encode(value, buf);
            }
        };
    }

    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
