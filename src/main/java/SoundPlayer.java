/*
 * Plays MIDI music through one MIDP Player at a time and keeps a 50-slot array of MMF sample bytes
 * indexed by sound id. play checks GameUtil.SaveData.getCount(2), records the track in GameUtil,
 * and calls stop to close any earlier player. It then builds a new player from /q15/<1500+id>.mid,
 * realizes and prefetches it, sets its loop count and starts it. stop closes the player, nulls it
 * and resets loopCount to 1, so isActive and setVolume see no player until the next play.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    public Player player = null;

    /**
     * Passed to Player.setLoopCount: -1 repeats without end and 1 plays once. play sets -1 for
     * loops, and stop sets 1.
     */
    private int loopCount = 0;
    private int currentTrack;
    private byte[][] sampleCache = null;

    public SoundPlayer() {
        try {
            // There are 50 slots, so sound ids 0 to 49 each have one.
            this.sampleCache = new byte[50][];
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

   
    /**
     * True while the player plays: a loop stays active, an effect that has ended (or no player)
     * is not, so the callers that poll it restart their loop only then.
     */
    public boolean isActive() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    public void reset() {
        this.stop();
    }
    public void vibrate(int duration) {
        // This uses the game's Display; MIDP takes the duration in milliseconds.
        GameCanvas.instance.game.display.vibrate(duration);
    }

    public void clearCacheExceptCurrent() {
        for(int i = 0; i < this.sampleCache.length; ++i) {
            if (i != this.currentTrack) {
                this.sampleCache[i] = null;
            }
        }

    }

    private byte[] loadSample(int soundId) {
        try {
            if (this.sampleCache[soundId] == null) {
                // Group 15 and TYPE_MMF read /15/<1500+soundId>.mmf, so id 4 gives /15/1504.mmf.
                this.sampleCache[soundId] = GraphicsHelper.loadBytes(15, soundId, GraphicsHelper.TYPE_MMF);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            GraphicsHelper.clearCaches();
            // After an OutOfMemoryError every sample but the current track's is dropped before
            // the one retry; memory that stays exhausted throws from it.
            this.clearCacheExceptCurrent();
            System.gc();
            this.sampleCache[soundId] = GraphicsHelper.loadBytes(15, soundId, GraphicsHelper.TYPE_MMF);
        }

        return this.sampleCache[soundId];
    }

    public void play(int trackId, boolean loop) {
        // A zero value from getCount(2) means sound is off, so the method returns early.
        if (GameUtil.SaveData.getCount(2) == 0) {
            return;
        }
        System.out.println("SoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSoundSound");
        // The track is recorded before the player is built, so GameUtil keeps it even if playback
        // fails.
        GameUtil.lastTrack = trackId;
        GameUtil.lastTrackLoops = loop;

        try {
           
            // stop runs first, so the old player is closed and loopCount is 1 unless loop sets it
            // to -1 next.
            this.stop();
             if (loop) {
                this.loopCount = -1;
            }
             int trackNumber = 1500+trackId;
            String suffix=".mid";
            String mimeType = "audio/midi";
            // Track 3, for example, gives /q15/1503.mid.
            InputStream is=getClass().getResourceAsStream("/q15/" + trackNumber + suffix);
            try {
                this.player = Manager.createPlayer(is, mimeType);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            // If createPlayer failed, player is null, so realize throws and the outer catch ends
            // the call.
            this.player.realize();
            this.player.prefetch();
                  // After stop, loopCount is already -1 or 1, so this leaves -1 for a loop and 1
                  // for a single play.
                  if (this.loopCount < 0) {
                 this.loopCount = -1;
             } else if (this.loopCount > 0) {
                 this.loopCount = 1;
             }
            // The loop count is set after prefetch and before start, because MIDP does not accept
            // it on a started player.
            this.player.setLoopCount(this.loopCount);
             GameUtil.noopHook();
            if (this.player != null) {
                this.player.start();
            }
            GameUtil.noopHook();
            // The sampleCache index of the track, which clearCacheExceptCurrent keeps.
            this.currentTrack = trackId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public void setVolume(int level){ 
        try { 
	    // VolumeControl levels run from 0 to 100. With no player the call throws, and the catch
	    // only prints.
	    VolumeControl vol = (VolumeControl)((Controllable) player).getControl("VolumeControl");
	    vol.setLevel(level);
        } catch (Exception e) { 
        	System.out.println("ssfadsfasdf");
        } 
    } 

    public void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            	this.player.close();
            	// Clearing the field makes isActive return false and lets the next play build a
            	// fresh player.
            	player=null;
            }
            this.loopCount = 1;  
        } catch (Exception ex) {
            System.out.println(ex.getMessage() + "\u58f0\u97f3\u9519\u8bef");
        }

    }
}
