import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: update(i) plays tune i in a loop, update() stops it. Tune names that do not
 * start with '/' lie in the resource root; each is a MIDI file named name + ".mid".
 */
public final class Menu {
    private final String[] tunes;
    private Player player;

    public Menu(String[] tunes) {
        this.tunes = tunes;
    }

    public void update(int index) {
        update();
        try {
            String name = tunes[index];
            player = Manager.createPlayer(getClass().getResourceAsStream(
                    ('/' == name.charAt(0) ? "" : "/") + name + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // no sound device: the game goes on silent
            player = null;
        }
    }

    public void update() {
        if (null != player) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
