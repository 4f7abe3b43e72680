// Stand-in for brigadier: how an argument is read.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.CommandSyntaxException;
import java.text.ParsePosition;

public interface ArgumentType<T> {
    T parse(String line, ParsePosition cursor) throws CommandSyntaxException;
}
