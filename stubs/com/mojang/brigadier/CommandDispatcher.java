// Stand-in for brigadier: the command tree, and a line parsed and run on it.
package com.mojang.brigadier;

import java.text.ParsePosition;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        ParsePosition cursor = new ParsePosition(0);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        while (cursor.getIndex() < line.length()) {
            if (node != root) {
                if (line.charAt(cursor.getIndex()) != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument", line, cursor.getIndex());
                }
                cursor.setIndex(cursor.getIndex() + 1);
            }
            node = node.child(line, cursor, context);
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command", line, line.length());
        // Brigadier's redirects and forks have no counterpart here; only the last matched node's
        // command runs.
        return node.command.run(context);
    }
}
