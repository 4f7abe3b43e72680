// Stand-in for brigadier: a node of the command tree, a literal word or a typed argument.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    Command<S> command;

    ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    @SuppressWarnings("unchecked")
    private T getThis() {
        return (T) this;
    }

    // The child that reads the next part of the line: a literal that matches it before any argument, as brigadier does.
    ArgumentBuilder<S, ?> child(String line, ParsePosition cursor, CommandContext<S> context) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.type == null && child.requirement.test(context.getSource())
                    && (line.substring(cursor.getIndex()) + " ").startsWith(child.name + " ")) {
                cursor.setIndex(cursor.getIndex() + child.name.length());
                return child;
            }
        }
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.type != null && child.requirement.test(context.getSource())) {
                // The first argument child whose requirement passes is parsed and kept, with no
                // other tried, while brigadier tries each one and keeps the best parse.
                context.arguments.put(child.name, child.type.parse(line, cursor));
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command", line, cursor.getIndex());
    }
}
