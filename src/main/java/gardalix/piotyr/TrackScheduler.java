/*
 * Chooses what the shared AudioPlayer plays next: a track queued while another plays waits in a
 * FIFO queue, and a playlist set in ytPlaylist is played through by index before the queue
 * resumes. Player events call back here, and feedbackChannel must be set before a track starts or
 * fails.
 */
package gardalix.piotyr;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.dv8tion.jda.api.entities.TextChannel;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;

public class TrackScheduler extends AudioEventAdapter {
    private final AudioPlayer player;
    private final Queue<AudioTrack> queue = new ConcurrentLinkedQueue<>();
    TextChannel feedbackChannel;
    AudioPlaylist ytPlaylist;
    int ytPlaylistIndex;

    public TrackScheduler(AudioPlayer player) {
        this.player = player;
    }

    public void queue(AudioTrack track) {
        // With noInterrupt true, startTrack starts the track only when nothing is playing and
        // otherwise returns false, leaving the track for the queue.
        if (!player.startTrack(track, true)) {
            queue.offer(track);
        }
    }

    public void nextTrack() {
        // The index is incremented first, so it names the track now playing: from 0 in a two-track
        // list, one call plays index 1 and the next reaches 2 and falls to the queue.
        if (ytPlaylist != null && ++ytPlaylistIndex < ytPlaylist.getTracks().size()) {
            player.startTrack(ytPlaylist.getTracks().get(ytPlaylistIndex), false);
        } else {
            ytPlaylist = null;
            player.startTrack(queue.poll(), false);
        }
    }

    @Override
    public void onTrackStart(AudioPlayer player, AudioTrack track) {
        feedbackChannel.sendMessage("Now playing " + track.getInfo().title).queue();
    }

    @Override
    public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
        if (endReason.mayStartNext) {
            nextTrack();
        }
    }

    @Override
    public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
        feedbackChannel.sendMessage("Could not play " + track.getInfo().title + ": " + exception.getMessage()).queue();
    }
}
