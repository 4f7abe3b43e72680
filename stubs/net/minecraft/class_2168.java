// Stand-in for Minecraft's server command source: a named player whose answers are printed.
package net.minecraft;

public class class_2168 {
    private final String name;

    public class_2168(String name) {
        this.name = name;
    }

    public String method_9214() {
        return name;
    }

    public void method_9226(class_2561 text, boolean broadcastToOps) {
        System.out.println(text);
    }
}
