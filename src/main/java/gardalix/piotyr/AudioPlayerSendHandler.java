/*
 * Feeds a lavaplayer AudioPlayer's frames to JDA: canProvide pulls the next frame and keeps it,
 * and provide20MsAudio then wraps that kept frame's bytes.
 */
package gardalix.piotyr;

import java.nio.ByteBuffer;

import net.dv8tion.jda.api.audio.AudioSendHandler;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

public class AudioPlayerSendHandler implements AudioSendHandler {
    private final AudioPlayer player;
    private AudioFrame lastFrame;

    public AudioPlayerSendHandler(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public boolean canProvide() {
        lastFrame = player.provide();
        return lastFrame != null;
    }

    @Override
    public ByteBuffer provide20MsAudio() {
        // Uses the frame stored by the canProvide call just before, which JDA makes only after
        // that call returned true.
        return ByteBuffer.wrap(lastFrame.getData());
    }

    @Override
    public boolean isOpus() {
        // JDA sends these bytes as Opus without encoding them.
        return true;
    }
}
