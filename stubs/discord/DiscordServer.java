// Stand-in for Discord and JDA's connection: one guild with a text and a voice channel. Each line typed,
// "author: text", reaches the bot as a message; once it joins the voice channel, a frame is taken every 20 ms.
package discord;

import gardalix.piotyr.Bot;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.dv8tion.jda.api.audio.AudioSendHandler;
import net.dv8tion.jda.api.entities.ChannelType;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.VoiceChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.managers.AudioManager;
import net.dv8tion.jda.api.requests.restaction.MessageAction;

public class DiscordServer {
    public final Bot listener = new Bot();
    public final List<String> sent = new CopyOnWriteArrayList<>();
    public volatile int frames;
    public TextChannel channel;
    private AudioManager audioManager;
    private AudioSendHandler sendHandler;
    private boolean connected;

    public DiscordServer() {
        VoiceChannel voice = entity(VoiceChannel.class, Map.of("getName", a -> "General"));
        Guild guild = entity(Guild.class, Map.of("getName", a -> "Guild", "getId", a -> "1",
                "getAudioManager", a -> audioManager, "getVoiceChannels", a -> List.of(voice)));
        channel = entity(TextChannel.class, Map.of("getName", a -> "general", "getType", a -> ChannelType.TEXT,
                "getGuild", a -> guild, "sendMessage", a -> entity(MessageAction.class, Map.of("queue", q -> {
                    // queue records and prints the text at once on the calling thread, where JDA
                    // sends it to Discord asynchronously.
                    sent.add(a[0].toString());
                    System.out.println("bot: " + a[0]);
                    return null;
                }))));
        audioManager = entity(AudioManager.class, Map.of("getGuild", a -> guild, "isConnected", a -> connected,
                "setSendingHandler", a -> sendHandler = (AudioSendHandler) a[0], "openAudioConnection", a -> {
                    connected = true;
                    System.out.println("joined voice channel " + ((VoiceChannel) a[0]).getName());
                    new Timer(true).scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // A frame is only checked for null and counted, never sent, and isOpus
                            // is never asked, unlike JDA's sender.
                            if (sendHandler.canProvide() && sendHandler.provide20MsAudio() != null && ++frames % 50 == 0) {
                                System.out.println("voice: " + frames + " frames received");
                            }
                        }
                    }, 0, 20);
                    return null;
                }));
    }

    public void message(String author, String text) {
        User user = entity(User.class, Map.of("getName", a -> author));
        Message message = entity(Message.class, Map.of("getIdLong", a -> 0L, "getChannel", a -> channel,
                "getAuthor", a -> user, "getContentDisplay", a -> text, "getContentRaw", a -> text, "getEmbeds", a -> List.of()));
        listener.onEvent(new MessageReceivedEvent(null, 0, message));
    }

    // A JDA entity that answers the methods the bot calls on it.
    @SuppressWarnings("unchecked")
    private static <T> T entity(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                answers.getOrDefault(method.getName(), a -> {
                    throw new UnsupportedOperationException(method.getName());
                }).apply(args));
    }

    public static void main(String[] args) {
        DiscordServer discord = new DiscordServer();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] message = in.nextLine().split(": ", 2);
            if (message.length == 2) discord.message(message[0], message[1]);
        }
    }
}
