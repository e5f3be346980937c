// Stand-in for Minecraft's TranslatableContents (intermediary class_2588): a translation key and its arguments.
package net.minecraft;

public final class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    public Object[] method_11023() {
        return args;
    }

    /** The English text of the key with its arguments put in, or the key itself when no language file has it. */
    @Override
    public String text() {
        String format = class_2477.method_10517().method_48307(key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof class_2561 component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            // Uses String.format; the game parses only %s, %n$s and %% itself.
            return String.format(format, values);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }
}
