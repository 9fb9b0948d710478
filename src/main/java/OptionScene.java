/*
 * Runs one mahjong solitaire game or its tutorial as a scene. init turns a block layout into
 * per-tile half-tile coordinates and layers, then sets the animating state so that the next update
 * calls start, which deals, loads the stored faces or builds the tutorial board. After that, keys
 * drive hint, choose and move, which share the faces array, cursor, chosen and the hint pair.
 * choose removes matched pairs and calls end when the board empties or no free pair remains.
 * dispose stores the faces of an unfinished game.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Mahjong solitaire. Levels as GameMenu passes them: 1, 2 and 3 deal 144, 108 and 72 tiles, 0
 * continues the stored game (its size in GMIDlet.gameProgress[2]), 5 is the tutorial.
 * Faces: 0..26 dots, bamboo and characters 1..9, 27..30 winds, 31..33 dragons, 34..37 flowers,
 * 38..41 seasons.
 */
public final class OptionScene extends GameScene {
    /**
     * Index into GMIDlet's record names and progress; gameProgress[SLOT] holds the stored game's
     * layout number, 1 to 3.
     */
    private static final int SLOT = 2;
    private static final String RECORD = GMIDlet.GAME_RECORDS[SLOT];
    /**
     * The level number that selects the tutorial board and the step-driven key handling.
     */
    private static final int TUTORIAL = 5;
    /** On screen a tile takes 14 x 20 pixels, so a half tile 7 x 10; each layer lifts it by 3. */
    private static final int HALF_W = 7, HALF_H = 10, LIFT = 3;

    /**
     * The layouts of 144, 108 and 72 tiles and the tutorial's, as blocks of tiles: layer, left
     * and top in half tiles, columns, rows.
     */
    private static final int[][] LAYOUTS = {
            { 0, 0, 0, 12, 1, 0, 2, 2, 10, 1, 0, 0, 4, 12, 4, 0, 2, 12, 10, 1, 0, 0, 14, 12, 1,
                    1, 6, 2, 6, 6, 2, 8, 5, 4, 3, 3, 10, 6, 2, 2 },
            { 0, 2, 0, 10, 1, 0, 0, 2, 12, 4, 0, 2, 10, 10, 1, 1, 4, 2, 8, 4, 2, 8, 4, 4, 2 },
            { 0, 2, 0, 8, 1, 0, 0, 2, 10, 3, 0, 2, 8, 8, 1, 1, 4, 2, 6, 3, 2, 6, 3, 4, 2 },
            { 0, 0, 0, 5, 2, 1, 4, 1, 1, 1 }
    };
    /**
     * The tutorial's board: two rows of five and one tile on top. Tiles 0 and 4 (three dots) are
     * the pair it removes; 3 and 5 are flowers.
     */
    private static final byte[] TUTORIAL_FACES = { 2, 13, 24, 36, 2, 34, 31, 19, 30, 13, 33 };
    /** The tile each tutorial step speaks of; all lie in the top row, below the message box. */
    private static final int[] TUTORIAL_TILES = { 2, 0, 1, 0, 4, 3, 1, 2 };
    /** Dots, bamboo, characters, flowers, seasons; the dragons borrow red, green and blue. */
    private static final int[] COLOURS = { 0x2040C0, 0x108030, 0xC01818, 0xB020B0, 0xD07000 };

    /**
     * The level as init received it; start reads it to choose between tutorial, stored game and
     * new deal.
     */
    private int level;
    /** Per tile: left and top in half tiles, and layer. */
    int[] x, y, z;
    /** Per tile: its face, or -1 once removed. */
    byte[] faces;
    /** The tiles in the order the deal took them off in pairs: taking them so clears the board. */
    int[] order;
    /**
     * cursor is the tile framed in red; chosen is the tile picked and waiting for its partner, -1
     * for none; hintA and hintB are the hinted pair, -1 when none shows.
     */
    int cursor, chosen = -1, hintA = -1, hintB = -1;
    /** The tutorial's step; -1 in a game. */
    int step = -1;
    /** The game-over message shows. */
    boolean done;
    /**
     * Screen pixels of half-tile coordinate 0 in layer 0, set in init so that the board is
     * centred.
     */
    private int left, top;

    public void init(int width, int height, int level) {
        this.width = width;
        this.height = height;
        this.level = level;
        GameMenu.playMusic(GameMenu.stateMahjong);
        // Levels 1 to 3 map to LAYOUTS[0..2]; level 0 uses the stored size, and a stored 0 falls
        // back to 1; the tutorial takes LAYOUTS[3].
        int[] layout = LAYOUTS[TUTORIAL == level ? 3 : (0 == level ? Math.max(GMIDlet.gameProgress[SLOT], 1) : level) - 1];
        int count = 0;
        // Each block adds columns * rows tiles; for the 72-tile layout that is 8 + 30 + 8 + 18 + 8
        // = 72, and for the tutorial 10 + 1 = 11, the length of TUTORIAL_FACES.
        for (int block = 0; block < layout.length; block += 5) {
            count += layout[block + 3] * layout[block + 4];
        }
        x = new int[count];
        y = new int[count];
        z = new int[count];
        int tile = 0;
        int right = 0;
        int bottom = 0;
        // Tiles are numbered block by block and row by row, and paint relies on this order to
        // stack layers correctly.
        for (int block = 0; block < layout.length; block += 5) {
            for (int row = 0; row < layout[block + 4]; row++) {
                for (int column = 0; column < layout[block + 3]; column++) {
                    z[tile] = layout[block];
                    // A tile covers 2 by 2 half tiles, so neighbouring columns and rows are 2
                    // apart.
                    x[tile] = layout[block + 1] + 2 * column;
                    y[tile] = layout[block + 2] + 2 * row;
                    // right and bottom end as the board's extent in half tiles; the 72-tile layout
                    // gives 20 and 10.
                    right = Math.max(right, x[tile] + 2);
                    bottom = Math.max(bottom, y[tile] + 2);
                    tile++;
                }
            }
        }
        // centred above the soft-key images in the bottom corners; the tutorial's board sits
        // low, under the message box
        left = (width - right * HALF_W) / 2;
        // For the 72-tile layout, bottom 10 gives a board 100 px high and top (196 - 100) / 2 =
        // 48.
        top = TUTORIAL == level ? 120 : (196 - bottom * HALF_H) / 2;
        // Only a fresh deal starts a new game record; Continue and the tutorial leave the record
        // alone.
        if (0 != level && TUTORIAL != level) {
            GMIDlet.newGame(SLOT);
        }
        // faces is still unset here, so paint draws only the background until update has run
        // start.
        state = GameMenu.stateAnimating;
    }

    public void update(int key) {
        if (paused) {
            return;
        }
        // The first update after init builds the board and consumes no key.
        if (GameMenu.stateAnimating == state) {
            start();
            return;
        }
        if (0 == key) {
            return;
        }
        // Every real key marks the scene for repainting.
        dirty = true;
        // Once the game-over message shows, any key closes the scene.
        if (done) {
            state = GameMenu.stateDone;
        } else if (0 <= step) {
            tutorialKey(key);
        } else if (GameCanvas.leftSoftKey == key) {
            hint();
        } else if (Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
            choose(cursor);
        } else {
            move(key);
        }
    }

    /** Deals, or brings back the stored game, or sets up the tutorial's board. */
    private void start() {
        if (TUTORIAL == level) {
            showStep(0);
        } else {
            // A stored record is used only if its length matches this layout's tile count;
            // otherwise a fresh deal follows.
            faces = 0 == level ? GMIDlet.loadRecord(RECORD) : null;
            // a game that has ended leaves nothing stored: Continue deals a new one
            if (null == faces || faces.length != x.length) {
                deal();
            }
            // The cursor starts on the open tile nearest the screen centre.
            cursor = nearest(width / 2, height / 2);
        }
        softkeys();
        state = GameMenu.stateNone;
        dirty = true;
    }

    private void softkeys() {
        if (0 <= step) {
            GameMenu.setSoftkeys(-1, 1);
        } else if (done) {
            // GameMenu draws the right label on the left while the scene is done, where the
            // swapped left key goes on
            GameMenu.setSoftkeys(-1, 0);
        } else {
            GameMenu.setSoftkeys(9, 4);
        }
    }

    /**
     * Takes random free pairs off the full layout until it is empty, starting again when it
     * sticks, then lays matching faces on each pair in that order: the same order clears the board.
     */
    private void deal() {
        Random random = new Random();
        int count = x.length;
        faces = new byte[count];
        order = new int[count];
        int[] free = new int[count];
        int n = 0;
        while (n < count) {
            // A failed pass restarts from a full board: face 0 marks every tile present for
            // isFree.
            for (int i = 0; i < count; i++) {
                faces[i] = 0;
            }
            // Each pass removes a random free pair, marking it -1 so that later isFree calls see
            // it gone; it breaks when fewer than two tiles are free, leaving n below count so that
            // the while repeats.
            for (n = 0; n < count; n += 2) {
                int k = 0;
                for (int i = 0; i < count; i++) {
                    if (isFree(i)) {
                        free[k++] = i;
                    }
                }
                if (k < 2) {
                    break;
                }
                int a = random.nextInt(k);
                // b is drawn from k - 1 values and skips a, so the two picks differ; with k 5 and
                // a 2, a draw of 2 becomes 3 and a draw of 1 stays 1.
                int b = random.nextInt(k - 1);
                b += b < a ? 0 : 1;
                order[n] = free[a];
                order[n + 1] = free[b];
                faces[free[a]] = -1;
                faces[free[b]] = -1;
            }
        }
        // Each face four times, flowers and seasons once: 108 tiles leave out the characters, 72
        // the bamboo too. Matching faces lie side by side, two by two.
        byte[] set = new byte[count];
        int s = 0;
        for (int face = 0; face < 42; face++) {
            // The bound is 27 suit faces for 144 tiles, 18 for 108 (36 / 4 = 9 dropped) and 9 for
            // 72; with 28 winds and dragons and 8 flowers and seasons that gives 144, 108 and 72
            // tiles.
            if (face < 27 - (144 - count) / 4 || 27 <= face) {
                for (int copy = face < 34 ? 4 : 1; 0 < copy; copy--) {
                    set[s++] = (byte) face;
                }
            }
        }
        for (n = 0; n < count; n += 2) {
            // Picks one of the remaining pairs in set and swaps it to position n, a shuffle by
            // pairs; its two faces go on the tiles removed together at order[n] and order[n + 1],
            // so every removal pair matches and order clears the board.
            int pair = n + 2 * random.nextInt((count - n) / 2);
            for (int i = 0; i < 2; i++) {
                byte face = set[pair + i];
                set[pair + i] = set[n + i];
                faces[order[n + i]] = face;
            }
        }
    }

    /** Whether a tile in the tile's layer plus dz lies over it or, with dz 0, next to it by dx. */
    private boolean blocked(int tile, int dx, int dz) {
        // Only tiles still present count, which also makes this work during deal, where faces
        // holds only 0 and -1.
        for (int i = 0; i < faces.length; i++) {
            // Rows overlap when y differs by less than 2; over a tile, x must also be within 1
            // half tile, and beside it, x must differ by exactly dx: with dx -2, a tile at x 2
            // blocks one at x 4.
            if (0 <= faces[i] && z[i] == z[tile] + dz && Math.abs(y[i] - y[tile]) < 2
                    && (0 == dz ? x[i] - x[tile] == dx : Math.abs(x[i] - x[tile]) < 2)) {
                return true;
            }
        }
        return false;
    }

    boolean isFree(int tile) {
        // A tile is free when it is present, nothing lies on it, and its left or its right side is
        // open.
        return 0 <= faces[tile] && !blocked(tile, 0, 1) && (!blocked(tile, -2, 0) || !blocked(tile, 2, 0));
    }

    private boolean matches(int a, int b) {
        return group(faces[a]) == group(faces[b]);
    }

    /** Any flower matches any flower, any season any season. */
    private static int group(int face) {
        return face < 34 ? face : face < 38 ? 34 : 38;
    }

    /**
     * A free matching pair as first * 256 + second, one with the chosen tile if that has a match;
     * -1 if there is none.
     */
    int freePair() {
        // Freeness is computed once per tile, because isFree scans the whole board and the pair
        // loop would otherwise repeat it for every pair.
        boolean[] free = new boolean[faces.length];
        for (int i = 0; i < faces.length; i++) {
            free[i] = isFree(i);
        }
        int pair = -1;
        for (int i = 0; i < faces.length; i++) {
            for (int j = i + 1; j < faces.length; j++) {
                // The first pair found stays unless a later one contains chosen; the result is the
                // last pair with chosen if one exists, or else the first pair. The encoding needs
                // indices below 256, and 144 is the most: tiles 3 and 17 give 785.
                if (free[i] && free[j] && matches(i, j) && (pair < 0 || i == chosen || j == chosen)) {
                    pair = i * 256 + j;
                }
            }
        }
        return pair;
    }

    /** Shows a pair and puts the cursor on its tile that is not chosen yet. */
    private void hint() {
        int pair = freePair();
        hintA = pair / 256;
        hintB = pair % 256;
        // If chosen is already in the pair, the cursor goes to its partner.
        cursor = hintA == chosen ? hintB : hintA;
    }

    /** FIRE on a tile: a free tile becomes the choice, or goes with a matching choice. */
    void choose(int tile) {
        // Covered or side-blocked tiles ignore FIRE.
        if (!isFree(tile)) {
            return;
        }
        // FIRE again on the chosen tile drops the choice.
        if (tile == chosen) {
            chosen = -1;
        } else if (0 <= chosen && matches(chosen, tile)) {
            faces[chosen] = -1;
            faces[tile] = -1;
            chosen = -1;
            hintA = -1;
            hintB = -1;
            // The cursor moves to the open tile nearest the removed one; -1 means no tile is left,
            // which is a win.
            cursor = nearest(centreX(tile), centreY(tile));
            if (cursor < 0) {
                end(true);
            } else if (freePair() < 0) {
                end(false);
            }
        } else {
            chosen = tile;
        }
    }

    private void end(boolean won) {
        GMIDlet.endGame(SLOT, won);
        // Text 0 is shown for a win and text 30 for a loss; the message box is drawn by paint
        // while done is set.
        GameMenu.setMessage(GMIDlet.texts[14][won ? 0 : 30], true);
        done = true;
        // Relabels the soft keys for the game-over state.
        softkeys();
    }

    /** The tiles the cursor can rest on: those that no tile lies on. */
    private boolean open(int tile) {
        // Unlike isFree, side neighbours do not matter here, so the cursor can rest on tiles that
        // choose will still refuse.
        return 0 <= faces[tile] && !blocked(tile, 0, 1);
    }

    /** The open tile nearest to a point on the screen; -1 when the board is empty. */
    private int nearest(int px, int py) {
        int best = -1;
        int bestDistance = 0;
        for (int i = 0; i < faces.length; i++) {
            int dx = centreX(i) - px;
            int dy = centreY(i) - py;
            // Distances are compared squared; on a tie the lower tile index is kept.
            if (open(i) && (best < 0 || dx * dx + dy * dy < bestDistance)) {
                best = i;
                bestDistance = dx * dx + dy * dy;
            }
        }
        return best;
    }

    /** Moves the cursor to the open tile that lies nearest in the arrow's direction. */
    private void move(int key) {
        int best = -1;
        int bestScore = 0;
        for (int i = 0; i < faces.length; i++) {
            int dx = centreX(i) - centreX(cursor);
            int dy = centreY(i) - centreY(cursor);
            // along is the distance in the arrow's direction; only tiles with along above 0 are
            // candidates.
            int along = Canvas.RIGHT == key ? dx : Canvas.LEFT == key ? -dx
                    : Canvas.DOWN == key ? dy : Canvas.UP == key ? -dy : 0;
            // straying off the line counts double, so a move keeps to its row or column
            int score = along + 2 * Math.abs(Canvas.RIGHT == key || Canvas.LEFT == key ? dy : dx);
            // Moving RIGHT, a tile 14 px right in the same row scores 14, and one 7 px right and
            // 10 px down scores 7 + 20 = 27, so the cursor moves to the first.
            if (0 < along && open(i) && (best < 0 || score < bestScore)) {
                best = i;
                bestScore = score;
            }
        }
        if (0 <= best) {
            cursor = best;
        }
    }

    private int tileX(int tile) {
        // Each layer shifts a tile 3 px left and up; a tile at x 4 in layer 2 sits at left + 28 -
        // 6.
        return left + x[tile] * HALF_W - z[tile] * LIFT;
    }

    private int tileY(int tile) {
        return top + y[tile] * HALF_H - z[tile] * LIFT;
    }

    private int centreX(int tile) {
        return tileX(tile) + HALF_W;
    }

    private int centreY(int tile) {
        return tileY(tile) + HALF_H;
    }

    // ============================================
    // TUTORIAL
    // ============================================

    /** Lays out the tutorial's board as it stands at the step: its pair goes at step 5. */
    private void showStep(int n) {
        // The board is rebuilt from TUTORIAL_FACES on every step, so going back restores tiles
        // that were removed.
        step = n;
        faces = new byte[TUTORIAL_FACES.length];
        System.arraycopy(TUTORIAL_FACES, 0, faces, 0, faces.length);
        // Steps 3 and 4 show tile 0 as chosen.
        chosen = 3 == n || 4 == n ? 0 : -1;
        if (5 <= n) {
            faces[0] = -1;
            faces[4] = -1;
        }
        hintA = -1;
        hintB = -1;
        // Step 6 shows the hint's colouring and moves the cursor there, but the next line puts the
        // cursor on the step's tile.
        if (6 == n) {
            hint();
        }
        cursor = TUTORIAL_TILES[n];
        // Step n shows text 20 + n of group 11.
        GameMenu.setMessage(GMIDlet.texts[11][20 + n], true);
    }

    private void tutorialKey(int key) {
        // The right soft key leaves the tutorial at any step.
        if (GameCanvas.rightSoftKey == key) {
            state = GameMenu.stateDone;
        } else if (Canvas.DOWN == key || Canvas.RIGHT == key || Canvas.FIRE == key) {
            // Forward keys advance, and forward from the last of the eight steps ends the
            // tutorial; back keys stop at step 0.
            if (step + 1 < TUTORIAL_TILES.length) {
                showStep(step + 1);
            } else {
                state = GameMenu.stateDone;
            }
        } else if ((Canvas.UP == key || Canvas.LEFT == key) && 0 < step) {
            showStep(step - 1);
        }
    }

    // ============================================
    // PAINT
    // ============================================

    public void paint(Graphics g) {
        GameMenu.paintBackground(g);
        // Until start has run, faces is unset and only the background is drawn.
        if (GameMenu.stateAnimating == state) {
            return;
        }
        // in layer order, row by row, so upper tiles and lower rows cover the sides of others
        for (int i = 0; i < faces.length; i++) {
            if (0 <= faces[i]) {
                paintTile(g, i);
            }
        }
        if (0 <= cursor) {
            g.setColor(0xFF0000);
            // Two red frames just outside the 12 by 18 tile face.
            g.drawRect(tileX(cursor) - 1, tileY(cursor) - 1, 13, 19);
            g.drawRect(tileX(cursor) - 2, tileY(cursor) - 2, 15, 21);
        }
        if (0 <= step) {
            // The tutorial's message box is anchored at the tile the step speaks of.
            GameMenu.paintMessageBox(g, tileX(cursor) + 1, tileY(cursor));
        } else if (done) {
            GameMenu.paintMessageBox(g, width / 2, 120);
        }
    }

    private void paintTile(Graphics g, int tile) {
        int px = tileX(tile);
        int py = tileY(tile);
        g.setColor(0x705838);
        // A 2 px shadow offset down and right, drawn before the face so that it shows only at the
        // edges.
        g.fillRect(px + 2, py + 2, 12, 18);
        // The chosen tile is yellow, a hinted tile green, and any other ivory.
        g.setColor(tile == chosen ? 0xF0D060 : tile == hintA || tile == hintB ? 0x90E090 : 0xFFF8E8);
        g.fillRect(px, py, 12, 18);
        g.setColor(0x504028);
        g.drawRect(px, py, 11, 17);
        // as on a real board, a tile that another lies on hides its face
        if (blocked(tile, 0, 1)) {
            return;
        }
        int face = faces[tile];
        int cx = px + 6;
        g.setFont(GameMenu.textFont);
        if (face < 27 || 34 <= face) {
            // a number in its suit's colour over the suit's mark
            int suit = face < 27 ? face / 9 : face < 38 ? 3 : 4;
            g.setColor(COLOURS[suit]);
            // Face 13 draws '5' in bamboo green; flowers and seasons number 1 to 4, so face 38
            // gives (38 - 34) % 4 = 0, which is '1'.
            g.drawChar((char) ('1' + (face < 27 ? face % 9 : (face - 34) % 4)), cx, py + 1,
                    Graphics.TOP | Graphics.HCENTER);
            if (0 == suit) {
                g.fillArc(cx - 3, py + 11, 6, 6, 0, 360);
            } else if (1 == suit) {
                g.fillRect(cx - 1, py + 10, 3, 7);
            } else if (2 == suit) {
                g.drawLine(cx - 3, py + 13, cx + 3, py + 13);
                g.drawLine(cx, py + 10, cx, py + 16);
            } else if (3 == suit) {
                g.drawArc(cx - 3, py + 10, 6, 6, 0, 360);
            } else {
                g.fillTriangle(cx, py + 10, cx - 3, py + 16, cx + 3, py + 16);
            }
        } else if (face < 31) {
            // the winds' initials, in the language's own letters
            g.setColor(0);
            // Faces 27..30 take characters 0 to 3 of text 31 in group 14.
            g.drawChar(GMIDlet.texts[14][31].charAt(face - 27), cx, py + 4, Graphics.TOP | Graphics.HCENTER);
        } else if (33 == face) {
            g.setColor(COLOURS[0]);
            g.drawRect(px + 2, py + 3, 7, 11);
            g.drawRect(px + 4, py + 5, 3, 7);
        } else {
            // Face 31 takes COLOURS[2] and face 32 takes COLOURS[1]; face 33 is handled above with
            // an outline in COLOURS[0].
            g.setColor(COLOURS[33 - face]);
            g.fillRect(px + 2, py + 3, 8, 12);
        }
    }

    public boolean isReady() {
        // Ready only once the board is built and the game is still running.
        return GameMenu.stateNone == state && !done;
    }

    public boolean isDone() {
        return done;
    }

    public void resume() {
        super.resume();
        softkeys();
    }

    /** Stores an unfinished game for Continue; a tutorial or a finished game leaves none. */
    public void dispose() {
        // Only a game in play is stored: not the tutorial, not a finished game, and not before
        // start has set faces.
        if (step < 0 && !done && GameMenu.stateNone == state) {
            GMIDlet.storeRecord(RECORD, faces);
        }
    }
}
