/*
 * Starts and stops the Discord bot along with the Minecraft server, and registers a piotyr server
 * command to set the token, start or stop the bot, and download an update jar. Settings live in
 * config/piotyr.json; they are loaded once in onInitialize and rewritten after each change.
 * Self-update takes two steps. The update command downloads a new jar into mods and records
 * thisVersion as versionToDelete. On the next initialisation, that old jar is deleted and the
 * field cleared. The bot starts automatically only when a token is already stored.
 */
package gardalix.piotyr;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

public class ModInit implements ModInitializer{

    private final static Path CONFIG_FILE = Paths.get("config", "piotyr.json");
    private final static Path MODS_FOLDER = Paths.get("mods");
    /**
     * Written to versionToDelete after a successful update, naming the jar that the next start
     * removes.
     */
    private static final String thisVersion = "1.0.0";
    /**
     * Replaced as a whole by loadConfig; this default instance, with both fields null, is what
     * gets written when no file exists yet.
     */
    Config config = new Config();
    Bot bot = new Bot();

    @Override
    public void onInitialize() {

        // The hooks are registered before the config loads but only run once the server starts, so
        // they see the loaded token.
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::onServerStopping);
        loadConfig();
        if(config.versionToDelete != null) {
            // Removes mods/piotyr-<version>.jar left from an earlier update. The result of delete
            // is ignored, and the field is cleared and saved so the deletion is tried only once.
            new File(MODS_FOLDER.toAbsolutePath() + "/piotyr-" + config.versionToDelete + ".jar").delete();
            config.versionToDelete = null;
            saveConfig();
        }
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The command tree is registered only when this environment flag is set.
            if (environment.field_25423) {
                // Branches: a token argument saves the token, start and stop switch the bot, and
                // update takes a URL and downloads a jar. Who may run them is decided by the
                // requires predicate.
                dispatcher.register(class_2170.method_9247("piotyr")
                        .requires(source -> source.method_9259(4) && source.method_9214().contentEquals("ExampleAdmin"))
                        .then(class_2170.method_9244("token", StringArgumentType.string())
                                .executes(context -> {
                                    // StringArgumentType.string() takes either a quoted string or
                                    // one word of letters, digits and _-.+ characters.
                                    config.token = StringArgumentType.getString(context, "token");
                                    context.getSource().method_9226(class_2561.method_43470("set token"), false);
                                    saveConfig();
                                    return 1;
                                })
                        ).then(class_2170.method_9247("start")
                                .executes(context -> {
                                    // A null jda is the only running check. A start whose login
                                    // failed leaves jda null, so start can be retried.
                                    if(bot.jda == null) {
                                        bot.start(config.token);
                                        context.getSource().method_9226(class_2561.method_43470("starting discord bot"), false);
                                        return 1;
                                    } else {
                                        context.getSource().method_9226(class_2561.method_43470("discord bot is already running"), false);
                                        return 0;
                                    }
                                })
                        ).then(class_2170.method_9247("stop")
                                .executes(context -> {
                                    if (bot.jda != null) {
                                        bot.shutdown();
                                        context.getSource().method_9226(class_2561.method_43470("shutting down discord bot"), false);
                                        return 1;
                                    } else {
                                        context.getSource().method_9226(class_2561.method_43470("discord bot is already shut down"), false);
                                        return 0;
                                    }
                                })
                        ).then(class_2170.method_9247("update")
                                .then(class_2170.method_9244("urlLink", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            try {

                                                // Copies in chunks of up to 1024 bytes and sends one
                                                // progress message per chunk.
                                                final int bytes = 1024;
                                                byte[] buffer = new byte[bytes];
                                                double TotalDownload = 0.0; // start to finish, the total number of bytes downloaded
                                                int readbyte = 0; // collect the number of bytes in each section of the while loop
                                                double percentOfDownload = 0.0; // percentage of the file downloaded so far
                                                String urlLink = StringArgumentType.getString(context, "urlLink");
                                                URL url = new URL(urlLink); // specify the url as a new URL object
                                                HttpURLConnection http = (HttpURLConnection) url.openConnection(); // open a new connection with the specified URL
                                                double filesize = http.getContentLengthLong(); // using content length from URL's header in HTTP requests
                                                // The file name is the URL's last path segment,
                                                // including its leading slash, appended to the
                                                // absolute mods path; e.g. a URL ending in
                                                // /files/x.jar is saved as mods/x.jar.
                                                try (BufferedInputStream input = new BufferedInputStream(http.getInputStream()); // read data in from the server, using a buffered approach
                                                     FileOutputStream output = new FileOutputStream(MODS_FOLDER.toAbsolutePath() + urlLink.substring(urlLink.lastIndexOf("/"))); // the location to save the downloaded file
                                                     BufferedOutputStream bufferOut = new BufferedOutputStream(output, bytes)) {

                                                    // read returns -1 only at end of stream, which ends
                                                    // the loop.
                                                    while ((readbyte = input.read(buffer,0,bytes)) >= 0){
                                                        // we have data when -1 isn't returned
                                                        bufferOut.write(buffer,0,readbyte); // write the bytes that were downloaded to the output stream
                                                        TotalDownload += readbyte; // add to total bytes downloaded
                                                        // For example, a 2048-byte file shows 50.00% after
                                                        // one full 1024-byte read and 100.00% after the
                                                        // second; shorter reads add more steps.
                                                        percentOfDownload = ((TotalDownload*100) / filesize); // dividing the progress by total number to get the % of the download
                                                        String percent = String.format("%.2f", percentOfDownload); // limit to 2 decimal places
                                                        context.getSource().method_9226(class_2561.method_43470("downloaded " + percent + "%"), false);
                                                    }

                                                    context.getSource().method_9226(class_2561.method_43470("download complete"), false);
                                                }
                                                // The running jar is marked for deletion only after
                                                // the whole copy succeeded. Any exception above
                                                // skips this step and returns -1.
                                                config.versionToDelete = thisVersion;
                                                saveConfig();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Sends the exception text to whoever ran the
                                                // command.
                                                context.getSource().method_9226(class_2561.method_43470(e.getMessage()), false);
                                                return -1;
                                            }
                                            return 1;
                                        })
                                )
                        )
                );
            }
        });
    }

    private void onServerStarted(MinecraftServer server) {
        // Auto-starts only when a token was saved earlier through the command.
        if (config.token != null) {
            bot.start(config.token);
        }
    }

    private void onServerStopping(MinecraftServer server) {
        // Safe to call when the bot never started, because shutdown checks jda for null.
        bot.shutdown();
    }

    /**
     * Serialises the whole Config with pretty printing to config/piotyr.json, relative to the
     * working directory. IO errors are only printed.
     */
    private void saveConfig() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter()); // writer using the default pretty printer
            writer.writeValue(new File(String.valueOf(CONFIG_FILE)), this.config); // writes the config object as JSON
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadConfig() {
        try {
            // On first run, the config directory is created and the default Config is written, so
            // the read below finds a file.
            if (!Files.exists(CONFIG_FILE)) {
                Files.createDirectories(CONFIG_FILE.getParent().toAbsolutePath());
                saveConfig();
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // If the read fails, config keeps its previous value, which at startup is the default
            // empty Config.
            config = objectMapper.readValue(CONFIG_FILE.toFile(), Config.class); // convert json file to object
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
