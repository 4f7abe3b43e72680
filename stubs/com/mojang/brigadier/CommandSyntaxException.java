// Stand-in for brigadier: a line that does not parse.
package com.mojang.brigadier;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String line, int cursor) {
        super(message + ": " + line.substring(0, cursor) + "<--[HERE]");
    }
}
