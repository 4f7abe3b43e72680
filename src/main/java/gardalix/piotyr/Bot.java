/*
 * Listens for Discord chat messages and turns >play, >skip and >stop commands into audio playback
 * through one shared LavaPlayer manager. Each guild gets its own GuildMusicManager, created on
 * first use and kept in a map keyed by guild id. loadAndPlay resolves a URL, id or search query
 * asynchronously. Its callbacks hand the chosen track to play, which joins a voice channel and
 * enqueues the track. start must run with a token before any events arrive, and shutdown clears
 * the connection so that start can be called again.
 */
package gardalix.piotyr;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.VoiceChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.managers.AudioManager;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

public class Bot extends ListenerAdapter {
    private final AudioPlayerManager playerManager;
    /**
     * Per-guild playback state keyed by numeric guild id; it is a plain HashMap, so reads and
     * inserts go through the synchronized getGuildAudioPlayer.
     */
    private final Map<Long, GuildMusicManager> musicManagers;

    Random rand = new Random();
    JDA jda;

    public Bot() {
        this.musicManagers = new HashMap<>();

        this.playerManager = new DefaultAudioPlayerManager();
        // Remote sources let ytsearch: queries and web URLs resolve, and the local source adds
        // file paths.
        AudioSourceManagers.registerRemoteSources(this.playerManager);
        AudioSourceManagers.registerLocalSource(this.playerManager);
    }

    /**
     * Returns the guild's manager, creating and storing it the first time. The sending handler is
     * set on every call, not only at creation.
     */
    private synchronized GuildMusicManager getGuildAudioPlayer(Guild guild) {
        long guildId = Long.parseLong(guild.getId());
        GuildMusicManager musicManager = musicManagers.get(guildId);

        if (musicManager == null) {
            musicManager = new GuildMusicManager(playerManager);
            musicManagers.put(guildId, musicManager);
        }

        guild.getAudioManager().setSendingHandler(musicManager.getSendHandler());

        return musicManager;
    }

    private void loadAndPlay(TextChannel channel, String trackUrl) {
        GuildMusicManager musicManager = getGuildAudioPlayer(channel.getGuild());
        // Records the requesting channel as the scheduler's feedback channel, replacing any
        // channel set by an earlier request in this guild.
        musicManager.scheduler.feedbackChannel = channel;

        // Loads are ordered per music manager, so two requests from one guild resolve in the order
        // they were made, even though the callbacks below run on loader threads.
        playerManager.loadItemOrdered(musicManager, trackUrl, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                channel.sendMessage("Adding to queue " + track.getInfo().title).queue();

                play(channel.getGuild(), musicManager, track);
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                AudioTrack firstTrack;
                // A real playlist, as opposed to search results, is stored on the scheduler
                // together with the selected track's index. With no selected track, indexOf(null)
                // gives -1, so both the index and the first track are reset to position 0.
                if (!playlist.isSearchResult()) {
                    musicManager.scheduler.ytPlaylist = playlist;
                    musicManager.scheduler.ytPlaylistIndex = playlist.getTracks().indexOf(playlist.getSelectedTrack());
                    firstTrack = playlist.getSelectedTrack();
                    if (firstTrack == null) {
                        firstTrack = playlist.getTracks().get(0);
                        musicManager.scheduler.ytPlaylistIndex = 0;
                    }
                }
                else firstTrack = playlist.getTracks().get(0);
                channel.sendMessage("Adding to queue *" + firstTrack.getInfo().title + "* from " + playlist.getName()).queue();

                play(channel.getGuild(), musicManager, firstTrack);
            }

            @Override
            public void noMatches() {
                channel.sendMessage("Nothing found by " + trackUrl).queue();
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                channel.sendMessage("Could not play: " + exception.getMessage()).queue();
            }
        });
    }

    private void play(Guild guild, GuildMusicManager musicManager, AudioTrack track) {
        // Connects only when not already connected, and does so before queuing.
        connectToFirstVoiceChannel(guild.getAudioManager());
        musicManager.scheduler.queue(track);
    }

    private void skipTrack(TextChannel channel) {
        GuildMusicManager musicManager = getGuildAudioPlayer(channel.getGuild());
        // Advances regardless of what is playing, and the confirmation below is sent even when
        // nothing was queued.
        musicManager.scheduler.nextTrack();

        channel.sendMessage("Skipped to next track.").queue();
    }

    private void stopTrack(Guild g){
        GuildMusicManager musicManager = getGuildAudioPlayer(g);
        // Drops the stored playlist first, then stops the current track; the manager itself stays
        // in the map.
        musicManager.scheduler.ytPlaylist = null;
        musicManager.player.stopTrack();
    }

    /**
     * Joins the first voice channel in the guild's list, not the channel the requester is in. With
     * no voice channels the loop body never runs and nothing connects.
     */
    private static void connectToFirstVoiceChannel(AudioManager audioManager) {
        if (!audioManager.isConnected()) {
            for (VoiceChannel voiceChannel : audioManager.getGuild().getVoiceChannels()) {
                audioManager.openAudioConnection(voiceChannel);
                break;
            }
        }
    }

    public void start(String token){
        try {
            // A LoginException is only printed, which leaves jda null.
            jda = JDABuilder.createDefault(token).setActivity(Activity.playing("Minecraft")).addEventListeners(this).build();
        } catch (LoginException e) {
            e.printStackTrace();
        }
    }
    public void shutdown(){
        // The null check makes repeated calls harmless, and resetting jda lets ModInit's start
        // command see that the bot is stopped.
        if (jda != null) {
            jda.shutdown();
            jda = null;
        }
    }

    /**
     * Refusal replies, one picked at random for the single author whose >skip and >stop are
     * refused.
     */
    String[] no = new String[]{"no","nope","nu uh","absolutely not","No.","nooo...","negative","can't","sorry, no.","no can do","you're out of luck","not my problem","cope.","deal with it.","This action is disabled","Command not found.","You may not do this now, there are monsters nearby.","lalalalala","not listening","do it yourself","shut up", "that command can't stop me because I can't read", "right back at ya", "nej", "nay", "non", "null and void", "nein", "denied", "unauthorized","I'm sorry, I don't know that one.","not happening", "cringe"};

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        try {
            // Logs every message as [guild] (channel) <author> text to standard output.
            System.out.println("["+event.getGuild().getName()+"] ("+event.getChannel().getName()+") <"+ event.getAuthor().getName()+"> "+event.getMessage().getContentDisplay());

            String msg = event.getMessage().getContentDisplay().toLowerCase(Locale.ROOT);
            // Lower-cased display text that starts with ps and ends with sh gets a fixed image
            // reply, whether or not it is also a command.
            if (msg.startsWith("ps")&&msg.endsWith("sh")){
                event.getChannel().sendMessage("https://i.imgur.com/jin0oEl.png").queue();
            }
            // Splits only at the first space, so command[1] keeps the rest of the text with its
            // spaces; e.g. ">play lofi beats" gives [">play", "lofi beats"]. A bare ">play" has
            // length 1 and matches no branch.
            String[] command = event.getMessage().getContentRaw().split(" ", 2);
            if (command[0].equals(">play") && command.length == 2) {
                // One author name always gets a fixed track id instead of the requested item.
                if (event.getAuthor().getName().equalsIgnoreCase("ExampleUser")){
                    loadAndPlay((TextChannel) event.getChannel(), "qQvIAs-nPSo");

                }        else if (!command[1].startsWith("http") && command[1].length() != 11){
                    //CHECK FOR SEARCH COMMAND, IN THIS INSTANCE; EXECUTE SEARCH COMMAND INSTEAD OF PLAY COMMAND.
                    loadAndPlay(event.getTextChannel(), "ytsearch:" + command[1]);
                }
                else{
                    // Reached when the argument starts with http or is exactly 11 characters long,
                    // the length of a video id. For example, "lofi beats" (10 characters) went to
                    // the search branch above as "ytsearch:lofi beats".
                    loadAndPlay(event.getTextChannel(), command[1]);
                    // If the message produced link previews, the bot replies and hides them on the
                    // original message.
                    if (!event.getMessage().getEmbeds().isEmpty()){
                        event.getChannel().sendMessage("arf arf").queue();
                        event.getMessage().suppressEmbeds(true).queue();
                    }
                }
            } else if (command[0].equals(">skip")) {
                if (event.getAuthor().getName().equalsIgnoreCase("ExampleUser")){
                    // nextInt(0, n) yields 0 to n-1, so every entry in no can be chosen.
                    event.getChannel().sendMessage(no[rand.nextInt(0,no.length)]).queue();
                }
                else{
                    skipTrack(event.getTextChannel());
                }
            } else if (command[0].equals(">stop")){
                if (event.getAuthor().getName().equalsIgnoreCase("ExampleUser")){
                    event.getChannel().sendMessage(no[rand.nextInt(0,no.length)]).queue();
                }
                else{
                    stopTrack(event.getGuild());
                }
            }
        }
        catch (Exception e){
            // Any failure while handling a message, such as the TextChannel cast, is reported back
            // to the same channel with its message and cause.
            event.getChannel().sendMessage(e.getMessage() + " | " + e.getCause()).queue();
            e.printStackTrace();
        }
    }
}
