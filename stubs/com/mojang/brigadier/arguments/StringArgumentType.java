// Stand-in for brigadier: a word or a quoted phrase, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.CommandContext;
import com.mojang.brigadier.CommandSyntaxException;
import java.text.ParsePosition;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String line, ParsePosition cursor) throws CommandSyntaxException {
        int start = cursor.getIndex();
        int end = line.indexOf(' ', start);
        // Unquoted words take any character but a space here, while brigadier allows only letters,
        // digits and _-.+; quotes read no escapes.
        if (greedy || end < 0) end = line.length();
        if (greedy || !line.startsWith("\"", start)) {
            cursor.setIndex(end);
            return line.substring(start, end);
        }
        int close = line.indexOf('"', start + 1);
        if (close < 0) throw new CommandSyntaxException("Unclosed quoted string", line, line.length());
        cursor.setIndex(close + 1);
        return line.substring(start + 1, close);
    }
}
