/*
 * Runs the bot end to end through DiscordServer: tests type messages as named users, then poll the
 * recorded replies and the frame counter for the expected outcome. The served sound gives >play a
 * real file to load, and the last test drives a GuildMusicManager's scheduler directly.
 */
package gardalix.piotyr;

import static org.junit.Assert.*;

import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.FunctionalResultHandler;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.BasicAudioPlaylist;
import com.sun.net.httpserver.HttpServer;
import discord.DiscordServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives the bot through the stand-in Discord, with ten seconds of silence served as sound.wav on loopback.
public class BotTest {
    private static String sound;
    private final DiscordServer discord = new DiscordServer();

    @BeforeClass
    public static void serve() throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // At 48 kHz, 16-bit stereo a frame is 4 bytes, so 480,000 frames take exactly the
        // 1,920,000 zero bytes given.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1920000]),
                new AudioFormat(48000, 16, 2, true, false), 480000), AudioFileFormat.Type.WAVE, wav);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sound.wav", exchange -> {
            exchange.sendResponseHeaders(200, wav.size());
            exchange.getResponseBody().write(wav.toByteArray());
            exchange.close();
        });
        http.start();
        sound = "http://127.0.0.1:" + http.getAddress().getPort() + "/sound.wav";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about ten seconds, then one last assertion so that a
        // condition that never held fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private long count(String prefix) {
        return discord.sent.stream().filter(message -> message.startsWith(prefix)).count();
    }

    private boolean refused() {
        // Checks only the latest recorded reply, so the refusal must be the last message sent;
        // with nothing sent, get(-1) throws.
        return Arrays.asList(discord.listener.no).contains(discord.sent.get(discord.sent.size() - 1));
    }

    private void play() throws InterruptedException {
        discord.message("alice", ">play " + sound);
        // Passes once one track was queued and started and the voice timer has taken at least one
        // frame.
        await(() -> count("Adding to queue") == 1 && count("Now playing") == 1 && discord.frames > 0);
    }

    @Test
    public void everyMessageIsPrinted() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        discord.message("bob", "hello there");
        System.setOut(out);
        assertEquals("[Guild] (general) <bob> hello there", printed.toString().trim());
    }

    @Test
    public void pshGetsThePicture() {
        discord.message("bob", "PSsSH");
        assertEquals(List.of("https://i.imgur.com/jin0oEl.png"), discord.sent);
    }

    @Test
    public void playJoinsAndSendsFrames() throws Exception {
        play();
    }

    @Test
    public void skipPlaysTheQueuedTrack() throws Exception {
        play();
        discord.message("alice", ">play " + sound);
        // The first ten-second track is still playing, so this second play is only queued.
        await(() -> count("Adding to queue") == 2);
        // A refused skip comes first; alice's skip must then start the queued track, giving a
        // second Now playing.
        discord.message("ExampleUser", ">skip");
        assertTrue(refused());
        discord.message("alice", ">skip");
        await(() -> count("Now playing") == 2 && discord.sent.contains("Skipped to next track."));
    }

    @Test
    public void stopEndsTheFrames() throws Exception {
        play();
        discord.message("ExampleUser", ">stop");
        assertTrue(refused());
        int frames = discord.frames;
        await(() -> discord.frames > frames);
        discord.message("alice", ">stop");
        // The 100 ms pause lets frames already in flight land before counting; the 300 ms after it
        // is fifteen 20 ms ticks that must add none.
        Thread.sleep(100);
        int stopped = discord.frames;
        Thread.sleep(300);
        assertEquals(stopped, discord.frames);
    }

    @Test
    public void missingLinkFindsNothing() throws Exception {
        // /none.wav has no context on the test server, which answers 404, so the load finds
        // nothing.
        String none = sound.replace("sound", "none");
        discord.message("alice", ">play " + none);
        await(() -> discord.sent.contains("Nothing found by " + none));
    }

    @Test
    public void schedulerGoesThroughThePlaylistThenTheQueue() throws Exception {
        DefaultAudioPlayerManager manager = new DefaultAudioPlayerManager();
        AudioSourceManagers.registerRemoteSources(manager);
        AudioTrack[] track = new AudioTrack[1];
        // Only the single-track handler is given; get() blocks until loading ends, leaving the
        // track in the array.
        manager.loadItem(sound, new FunctionalResultHandler(loaded -> track[0] = loaded, null, null, null)).get();
        List<AudioTrack> tracks = List.of(track[0], track[0].makeClone(), track[0].makeClone());
        GuildMusicManager music = new GuildMusicManager(manager);
        music.scheduler.feedbackChannel = discord.channel;
        // Tracks 0 and 1 as a playlist with ytPlaylistIndex still 0, as if track 0 were its first
        // track.
        music.scheduler.ytPlaylist = new BasicAudioPlaylist("list", tracks.subList(0, 2), null, false);
        // The idle player starts track 0 at once; track 2 waits in the queue.
        music.scheduler.queue(tracks.get(0));
        music.scheduler.queue(tracks.get(2));
        // Index 1 is in range, so track 1 plays; the next call reaches 2, past the two-track list,
        // clears the playlist and polls track 2.
        music.scheduler.nextTrack();
        assertSame(tracks.get(1), music.player.getPlayingTrack());
        music.scheduler.nextTrack();
        assertNull(music.scheduler.ytPlaylist);
        assertSame(tracks.get(2), music.player.getPlayingTrack());
    }
}
