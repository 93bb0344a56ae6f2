/*
 * Plays looping MIDI tracks chosen by index into trackNames. play replaces any current Player with
 * a new one for the track and starts it only while state is non-zero. refresh sets state from
 * volume: it stops playback at volume 0 or less and otherwise restarts currentTrack, then applies
 * the volume.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer{

    public Player player;
    public int volume;
    public int currentTrack;
    /**
     * Track indices 0 to 4 select these resource names under /music/.
     */
    private String[] trackNames = {"cover.mid", "win.mid", "lose.mid",
      "bg2.mid", "sound1.mid"};
    public int state = 0;
    public MusicPlayer()
    {
        volume = 60;
    }
    
    public final void refresh()
    {
        if(volume <=0){
            state = 0;
            try{
                if(player!=null)
                    player.stop();
            }catch(MediaException mediaexception){
                mediaexception.printStackTrace();
            }
        }else {
            state = 1;
            play(currentTrack);
        }
        if(player!=null && player.getState() != Player.CLOSED){
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

public final void play(int track)
{
    currentTrack = track;
    System.out.println("播放音乐："+track);
    stopPlayer();
    InputStream is = "".getClass().getResourceAsStream("/music/"+trackNames[track]);
    try
    {
        // Creation failures are printed; player can then still hold the closed previous instance.
        player = Manager.createPlayer(is, "audio/midi");
        player.realize();
        player.prefetch();
        // A loop count of -1 repeats the track indefinitely.
        player.setLoopCount(-1);
        VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
        volumeControl.setLevel(volume);
    }catch(Exception exception){
        exception.printStackTrace();
    }

    if(state != 0)
        try
        {
            player.start();
            // GameCanvas.startTime is recorded each time a track actually starts.
            GameCanvas.startTime = System.currentTimeMillis();
        }
        catch(MediaException mediaexception) { }
        catch(Exception exception) { }
}

public final void stopPlayer()
{
    try{
        if(player == null)return;
        // Stop, deallocate and close fully release the player, so play always builds a new one;
        // errors here are swallowed.
        player.stop();
        player.deallocate();
        player.close();
    }catch(Exception exception) { }
}
}
