// Stand-in for a dedicated Minecraft server with Fabric Loader, the server's part only: it loads the mod, starts,
// runs each line typed as a command of the player named by the first argument, with the permission level the second
// gives, and stops at the end of input.
package net.minecraft.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.CommandSyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.Callable;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;

public class MinecraftServer {
    public static void main(String[] args) throws Exception {
        Files.createDirectories(Path.of("mods"));
        JsonNode mod = new ObjectMapper().readTree(MinecraftServer.class.getResource("/fabric.mod.json"));
        for (JsonNode entrypoint : mod.path("entrypoints").path("main")) {
            ((ModInitializer) Class.forName(entrypoint.asText()).getConstructor().newInstance()).onInitialize();
        }
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, class_2170.class_5364.DEDICATED);
        MinecraftServer server = new MinecraftServer();
        run(() -> {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            return null;
        });
        class_2168 player = new class_2168(args[0], Integer.parseInt(args[1]));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String command = in.nextLine().replaceFirst("^/", "");
            run(() -> dispatcher.execute(command, player));
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        System.exit(0);
    }

    private static void run(Callable<?> action) {
        try {
            action.call();
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println("An unexpected error occurred: " + e);
        }
    }
}
