// Stand-in for Minecraft's server command source: a named player with a permission level, whose answers are printed.
package net.minecraft;

public class class_2168 {
    private final String name;
    private final int level;

    public class_2168(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String method_9214() {
        return name;
    }

    public boolean method_9259(int required) {
        return level >= required;
    }

    public void method_9226(class_2561 text, boolean broadcastToOps) {
        System.out.println(text);
    }
}
