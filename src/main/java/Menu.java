/*
 * Plays one MIDI resource at a time: play closes any current player before making a new one, and a
 * failure anywhere leaves no player, so stop and the next play still work.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: play(i) plays tune i in a loop, stop() stops it. Tune names that do not
 * start with '/' lie in the resource root; each is a MIDI file named name + ".mid".
 */
public final class Menu {
    private final String[] tunes;
    private Player player;

    public Menu(String[] tunes) {
        this.tunes = tunes;
    }

    public void play(int index) {
        stop();
        try {
            String name = tunes[index];
            player = Manager.createPlayer(getClass().getResourceAsStream(
                    ('/' == name.charAt(0) ? "" : "/") + name + ".mid"), "audio/midi");
            // A loop count of -1 repeats the tune until stop closes the player.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // no sound device: the game goes on silent
            player = null;
        }
    }

    public void stop() {
        if (null != player) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
