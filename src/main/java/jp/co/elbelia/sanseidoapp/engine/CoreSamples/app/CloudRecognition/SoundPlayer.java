/*
 * Plays sound files one after another from a FIFO queue through a single MediaPlayer. playNext
 * appends a path and starts playback only when the player is idle; each completion then pulls the
 * next path, so the queue drains without the caller polling.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayDeque;

public class SoundPlayer {
    private ArrayDeque<String> queue = new ArrayDeque<>();

    MediaPlayer mediaPlayer = new MediaPlayer();

    public void destroy() {
        mediaPlayer.stop();
        mediaPlayer.release();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public void playNext(String sound) {
        if( sound == null ) return;

        // Only the tail is compared, so back-to-back requests for the same sound collapse, but a
        // sound already taken off the queue for playback can be queued again.
        String last = queue.peekLast();
        if( last != null && last.equals( sound ) ) return;

        // Add to tail
        queue.addLast( sound );

        // Trigger playing if not
        if( ! mediaPlayer.isPlaying() ) {
            playFirst();
        }
    }

    private void playFirst() {
        String first = queue.pollFirst();
        if( first == null ) return;

        Log.d( "SoundPlayer", "playFirst : " + first );

        try {
            // stop and reset return the player to its idle state so a new data source can be set;
            // prepare blocks until the file is ready.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(first );
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 完了したらキューから開始
                    playFirst();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d( "SoundPlayer", "Failed to play sound : " + e.getMessage() );
            // 再生できない音は飛ばしてキューの次へ
            playFirst();
        }
    }
}
