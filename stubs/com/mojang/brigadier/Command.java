// Stand-in for brigadier: what a command does.
package com.mojang.brigadier;

public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
