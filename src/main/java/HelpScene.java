/*
 * A new game fills a random full grid with solve, shuffles the cell order and sets the state to
 * animating; each update then calls dig, which removes cells while the puzzle keeps one solution,
 * until startPlay begins play. In play, playKey moves the cursor and writes digits or pencil
 * marks, and checkWin ends the game through GMIDlet.endGame. Continue reads the stored board with
 * load; dispose writes it in the same layout. The tutorial digs a fixed-seed puzzle and showStep
 * sets the demo cells for each step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Sudoku game. Levels as GameMenu passes them: 1 Easy, 2 Medium, 3 Hard, 0 Continue, 5 the
 * tutorial. A new puzzle is dug out of a random full grid a few cells a frame, keeping exactly one
 * solution, while the spinner turns.
 */
public final class HelpScene extends GameScene {
    // GMIDlet.gameProgress slot and the record store of the unfinished game
    private static final int SLOT = 1;
    /**
     * One store per game, chosen by SLOT from GMIDlet's list, so the three games never overwrite
     * each other.
     */
    private static final String STORE = GMIDlet.GAME_RECORDS[SLOT];
    private static final int TUTORIAL = 5;
    /** Givens left by level 1..3; Hard digs until no cell can go, which ends near 24 (21 to 28). */
    private static final int[] GIVENS = { 0, 38, 32, 0 };
    /** A fixed seed gives the tutorial the same demo board every time. */
    private static final long TUTORIAL_SEED = 18;
    private static final int TUTORIAL_STEPS = 7;
    // uniqueness checks a frame while digging
    private static final int DIGS_PER_FRAME = 4;

    // board layout: 9 cells of 18 px and a closing line, centred, status label below
    private static final int CELL = 18;
    private static final int LEFT = 6;
    private static final int TOP = 3;
    private static final int BOARD = 9 * CELL + 1;
    private static final int STATUS_Y = 169;

    /** Pencil digits 1..9 in 3 x 5 pixels, rows top down, 3 bits a row, left bit first. */
    private static final int[] TINY_DIGITS = { 0x2C97, 0x73E7, 0x72CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF };

    private static final Font DIGIT_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * After init this is 1 to 3 in play, 5 for the tutorial; Continue turns 0 into the stored
     * level.
     */
    int level;
    /** The digit in each cell, 0 for none; givens included. */
    int[] value = new int[81];
    boolean[] given = new boolean[81];
    /** Pencil marks of each cell: bit d - 1 for digit d. */
    int[] marks = new int[81];
    int cursor;
    boolean pencil;
    boolean won;
    /**
     * Tutorial step, 0 to TUTORIAL_STEPS - 1.
     */
    int step;

    /** The full grid a new puzzle is dug from; a continued game has none. */
    int[] solution;
    // digging: the cells in random order and how far it has got
    private int[] order;
    private int next;
    private int givens;
    // the tutorial's demo cells: one to fill, one given, one with pencil marks
    private int demoCell;
    private int givenCell;
    private int markedCell;

    public void init(int width, int height, int level) {
        this.width = width;
        this.height = height;
        this.level = level;
        GameMenu.playMusic(GameMenu.stateSudoku);
        if (0 == level) {
            // the marker GameMenu wrote for the stored game runs opposite: 3 Easy, 1 Hard; 0 once
            // the game has ended, and Easy is dealt
            this.level = 0 == GMIDlet.gameProgress[SLOT] ? 1 : 4 - GMIDlet.gameProgress[SLOT];
            byte[] data = GMIDlet.loadRecord(STORE);
            // a game that has ended leaves nothing stored: then a new one is dealt
            if (null != data) {
                load(data);
                // Play starts straight away on the loaded board; solution stays null, which only
                // the tutorial reads.
                startPlay();
                return;
            }
        } else if (TUTORIAL != level) {
            // Counts the game in the statistics and deletes any stored game; the tutorial is not
            // counted.
            GMIDlet.newGame(SLOT);
        }
        // The same seed yields the same full grid and the same digging order, so the tutorial
        // cells end up in the same places.
        startDigging(TUTORIAL == level ? new Random(TUTORIAL_SEED) : new Random());
    }

    public void update(int key) {
        if (paused) {
            return;
        }
        // Keys are ignored while digging.
        if (GameMenu.stateAnimating == state) {
            dig();
        } else if (TUTORIAL == level) {
            tutorialKey(key);
        } else if (won) {
            // After a win any key ends the scene.
            if (0 != key) {
                state = GameMenu.stateDone;
            }
        } else if (0 != key) {
            playKey(key);
        }
    }

    public boolean isReady() {
        // True only in play state 0 and before a win.
        return 0 == state && !won;
    }

    public boolean isDone() {
        return won;
    }

    public void resume() {
        super.resume();
        setSoftkeys();
    }

    /** Stores the unfinished game for Continue; a tutorial or a won game is not kept. */
    public void dispose() {
        // A won game has already been deleted by endGame, so nothing is written for it.
        if (TUTORIAL == level || won) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Each cell takes 4 bytes (digit, given flag, marks as a short), then cursor and
            // pencil: 326 bytes. Digits 0 to 9, cursor 0 to 80 and 9 mark bits all fit these
            // types.
            for (int i = 0; i < 81; i++) {
                out.writeByte(value[i]);
                out.writeBoolean(given[i]);
                out.writeShort(marks[i]);
            }
            out.writeByte(cursor);
            out.writeBoolean(pencil);
        } catch (IOException e) {
        }
        GMIDlet.storeRecord(STORE, bytes.toByteArray());
    }

    private void load(byte[] data) {
        // Reads the layout dispose writes; a short record leaves the cells not reached as they
        // were.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < 81; i++) {
                value[i] = in.readByte();
                given[i] = in.readBoolean();
                marks[i] = in.readShort();
            }
            cursor = in.readByte();
            pencil = in.readBoolean();
        } catch (IOException e) {
        }
    }

    // ============================================
    // GENERATING
    // ============================================

    private void startDigging(Random random) {
        // Makes update call dig and paint skip the board until startPlay.
        state = GameMenu.stateAnimating;
        solution = new int[81];
        // With limit 1 and a random start digit, solve on an empty grid stops at its first full
        // grid and leaves it filled: a random solution.
        solve(solution, 1, random);
        System.arraycopy(solution, 0, value, 0, 81);
        givens = 81;
        order = new int[81];
        for (int i = 0; i < 81; i++) {
            given[i] = true;
            // An inside-out shuffle builds a random order of 0 to 80 in one pass: each i is
            // swapped into a random place j among 0..i, and the element that was at j moves to the
            // end.
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        next = 0;
        // Cell 40 is row 4, column 4, the centre of the board.
        cursor = 40;
    }

    /**
     * Takes out a few more cells, each only if the puzzle keeps one solution, so the puzzle stays
     * whole at every frame (a Save and quit from a pause while digging keeps it as it is).
     */
    private void dig() {
        dirty = true;
        // The tutorial digs to the Easy count.
        int target = GIVENS[TUTORIAL == level ? 1 : level];
        for (int tries = 0; tries < DIGS_PER_FRAME && next < 81 && givens > target; tries++) {
            int cell = order[next++];
            value[cell] = 0;
            // solve is run on a copy because, on reaching its limit of 2, it leaves that grid
            // filled in.
            int[] copy = new int[81];
            System.arraycopy(value, 0, copy, 0, 81);
            // Exactly one solution: the cell stays empty. Two mean the puzzle would be ambiguous,
            // so the digit is put back.
            if (1 == solve(copy, 2, null)) {
                given[cell] = false;
                givens--;
            } else {
                value[cell] = solution[cell];
            }
        }
        // Easy ends after 81 - 38 = 43 cells have been removed, or once every cell has been tried.
        if (81 == next || givens == target) {
            startPlay();
        }
    }

    private void startPlay() {
        state = 0;
        dirty = true;
        if (TUTORIAL == level) {
            // the demo cells lie in the lower rows, below the message box
            demoCell = findCell(false, 63);
            givenCell = findCell(true, 63);
            markedCell = findCell(false, demoCell + 1);
            showStep();
        }
        setSoftkeys();
    }

    private int findCell(boolean isGiven, int from) {
        // The scan has no upper bound, so a matching cell must exist at or after from.
        while (given[from] != isGiven) {
            from++;
        }
        return from;
    }

    /**
     * Counts the solutions of grid up to limit, filling the cell with the fewest candidates first.
     * With a random, digits are tried from a random start. When limit is reached the grid is left
     * filled, so limit 1 solves it in place.
     */
    static int solve(int[] grid, int limit, Random random) {
        int best = -1;
        int bestFree = 0;
        int bestCount = 10;
        // bestCount starts above 9 so the first empty cell is taken; the scan stops early once a
        // cell with one or no candidates is found, as none can be better.
        for (int i = 0; i < 81 && bestCount > 1; i++) {
            if (0 == grid[i]) {
                // Free digits are the 9 bits not used by peers: if 1 and 3 are used (0x005), free
                // is 0x1FA.
                int free = ~used(grid, i) & 0x1FF;
                int count = 0;
                for (int d = 0; d < 9; d++) {
                    count += free >> d & 1;
                }
                if (count < bestCount) {
                    best = i;
                    bestFree = free;
                    bestCount = count;
                }
            }
        }
        // No empty cell left: the grid is complete, which is one solution.
        if (best < 0) {
            return 1;
        }
        int found = 0;
        // Without a random, digits are tried in order from 1, so a count is deterministic.
        int start = null == random ? 0 : random.nextInt(9);
        for (int k = 0; k < 9; k++) {
            int d = (start + k) % 9;
            // A cell with no candidates leaves bestFree 0, so nothing is tried and 0 is returned:
            // a dead end.
            if (0 != (bestFree & 1 << d)) {
                grid[best] = d + 1;
                // Only the solutions still missing are asked for, so the whole search stops once
                // limit is reached.
                found += solve(grid, limit - found, random);
                if (found >= limit) {
                    // Returning here leaves the grid filled with the solution just found.
                    return found;
                }
            }
        }
        // The cell is cleared only when every digit has been tried, so the caller's grid is as it
        // was.
        grid[best] = 0;
        return found;
    }

    /** The digits in the row, column and box of cell, the cell itself left out, as bits. */
    static int used(int[] grid, int cell) {
        int row = cell / 9;
        int col = cell % 9;
        // The top-left cell of the box: cell 40 (row 4, column 4) gives 27 + 3 = 30. k / 3 * 9 + k
        // % 3 then walks the box's 3 by 3 cells.
        int box = row / 3 * 27 + col / 3 * 3;
        int mask = 0;
        for (int k = 0; k < 9; k++) {
            mask |= bit(grid, row * 9 + k, cell) | bit(grid, k * 9 + col, cell) | bit(grid, box + k / 3 * 9 + k % 3, cell);
        }
        return mask;
    }

    private static int bit(int[] grid, int peer, int cell) {
        // Digit d sets bit d - 1; an empty cell and the cell itself add nothing.
        return peer == cell || 0 == grid[peer] ? 0 : 1 << grid[peer] - 1;
    }

    // ============================================
    // PLAYING
    // ============================================

    private void playKey(int key) {
        dirty = true;
        int row = cursor / 9;
        int col = cursor % 9;
        if (Canvas.UP == key || Canvas.DOWN == key) {
            // Adding 8 modulo 9 steps back with wraparound: Up from row 0 goes to row 8.
            cursor = (row + (Canvas.UP == key ? 8 : 1)) % 9 * 9 + col;
        } else if (Canvas.LEFT == key || Canvas.RIGHT == key) {
            cursor = row * 9 + (col + (Canvas.LEFT == key ? 8 : 1)) % 9;
        } else if (GameCanvas.leftSoftKey == key) {
            // The pencil toggle comes before the given check, so it works on a given cell too.
            pencil = !pencil;
            setSoftkeys();
        } else if (given[cursor]) {
            // Given cells take no digits or clearing.
            return;
        } else if (Canvas.KEY_NUM0 == key) {
            value[cursor] = 0;
            marks[cursor] = 0;
        } else if (Canvas.KEY_NUM1 <= key && key <= Canvas.KEY_NUM9) {
            // The number key codes run in order, so KEY_NUM5 minus KEY_NUM0 is 5.
            int digit = key - Canvas.KEY_NUM0;
            if (!pencil) {
                value[cursor] = digit;
                marks[cursor] = 0;
                // Only written digits can complete the grid, so only they check for a win.
                checkWin();
            } else if (0 == value[cursor]) {
                // Pencil marks toggle only on empty cells.
                marks[cursor] ^= 1 << digit - 1;
            }
        }
    }

    private boolean isFull() {
        for (int i = 0; i < 81; i++) {
            if (0 == value[i]) {
                return false;
            }
        }
        return true;
    }

    private void checkWin() {
        if (!isFull()) {
            return;
        }
        for (int i = 0; i < 81; i++) {
            // A full grid wins only if no cell's digit appears among its peers; used leaves the
            // cell itself out.
            if (0 != (used(value, i) & 1 << value[i] - 1)) {
                return;
            }
        }
        won = true;
        GMIDlet.endGame(SLOT, true);
        GameMenu.setMessage(GMIDlet.texts[14][0], true);
        setSoftkeys();
    }

    /**
     * In play the left soft key names the tool it switches to. Once won GameMenu swaps the labels,
     * so Yes given as the right label stands on the left key, which goes on as any key does.
     */
    private void setSoftkeys() {
        if (TUTORIAL == level) {
            GameMenu.setSoftkeys(-1, 1);
        } else if (won) {
            GameMenu.setSoftkeys(-1, 0);
        } else {
            GameMenu.setSoftkeys(pencil ? 6 : 5, 4);
        }
    }

    // ============================================
    // TUTORIAL
    // ============================================

    private void tutorialKey(int key) {
        if (GameCanvas.rightSoftKey == key) {
            state = GameMenu.stateDone;
        } else if (Canvas.DOWN == key || Canvas.RIGHT == key || Canvas.FIRE == key) {
            // Steps run 0 to 6; stepping on from the last ends the tutorial.
            if (++step == TUTORIAL_STEPS) {
                state = GameMenu.stateDone;
            } else {
                showStep();
            }
        } else if ((Canvas.UP == key || Canvas.LEFT == key) && 0 < step) {
            step--;
            showStep();
        }
    }

    /** Sets the demo board to what the step speaks of: cursor moved, a digit written, marks noted. */
    private void showStep() {
        dirty = true;
        // Every field is set from step alone, so stepping back undoes what the later steps showed.
        cursor = step < 2 ? 40 : demoCell;
        // From step 3 the demo cell shows its digit from the grid the puzzle was dug from.
        value[demoCell] = step < 3 ? 0 : solution[demoCell];
        // The marks are computed after the demo cell is set, so they are the digits the marked
        // cell can still take.
        marks[markedCell] = step < 5 ? 0 : ~used(value, markedCell) & 0x1FF;
        pencil = 5 == step;
        GameMenu.setMessage(GMIDlet.texts[11][10 + step], true);
    }

    /** The cell the step's message box points at; -1 for the right soft key. */
    private int stepTarget() {
        // One entry per step, as many as TUTORIAL_STEPS.
        int[] targets = { 40, -1, demoCell, demoCell, givenCell, markedCell, -1 };
        return targets[step];
    }

    // ============================================
    // DRAWING
    // ============================================

    public void paint(Graphics g) {
        GameMenu.paintBackground(g);
        if (GameMenu.stateAnimating == state) {
            // the spinner turns over the background; the grid being dug would show the solution
            return;
        }
        paintBoard(g);
        String status = GMIDlet.texts[3][level] + " - " + GMIDlet.texts[1][pencil ? 5 : 6];
        if (!won && isFull()) {
            // a full grid that does not win breaks a rule somewhere
            status = GMIDlet.texts[14][20];
        }
        GameMenu.paintLabel(g, status, width / 2, STATUS_Y, status, true);
        if (won) {
            // The message box points at the board's centre row.
            GameMenu.paintMessageBox(g, width / 2, TOP + 5 * CELL);
        } else if (TUTORIAL == level) {
            int target = stepTarget();
            if (target < 0) {
                GameMenu.paintMessageBox(g, width - 24, height - 22);
            } else {
                // the talk arrow ends on the cell's top edge, so the cell itself stays in sight
                GameMenu.paintMessageBox(g, LEFT + target % 9 * CELL + 4, TOP + target / 9 * CELL);
            }
        }
    }

    private void paintBoard(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(LEFT, TOP, BOARD, BOARD);
        g.setFont(DIGIT_FONT);
        for (int i = 0; i < 81; i++) {
            int x = LEFT + i % 9 * CELL;
            int y = TOP + i / 9 * CELL;
            if (i == cursor) {
                // The cursor colour shows the mode and covers a given cell's shade.
                g.setColor(pencil ? 0xA0E0A0 : 0xFFD040);
                g.fillRect(x, y, CELL, CELL);
            } else if (given[i]) {
                g.setColor(0xD8D8D8);
                g.fillRect(x, y, CELL, CELL);
            }
            if (0 != value[i]) {
                g.setColor(given[i] ? 0x000000 : 0x1040C0);
                // Centred across the 18-pixel cell and placed vertically from the font height.
                g.drawString(String.valueOf(value[i]), x + CELL / 2 + 1, y + (CELL - DIGIT_FONT.getHeight()) / 2 + 1,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0x505050);
                paintMarks(g, marks[i], x, y);
            }
        }
        // thin lines between cells, thick ones round the boxes
        for (int k = 0; k <= 9; k++) {
            int at = k * CELL;
            g.setColor(0x808080);
            g.drawLine(LEFT + at, TOP, LEFT + at, TOP + BOARD - 1);
            g.drawLine(LEFT, TOP + at, LEFT + BOARD - 1, TOP + at);
            if (0 == k % 3) {
                // The last thick line is shifted one pixel left so its two pixels stay inside
                // BOARD: 162 becomes 161..162.
                int thick = 9 == k ? at - 1 : at;
                g.setColor(0x000000);
                g.fillRect(LEFT + thick, TOP, 2, BOARD);
                g.fillRect(LEFT, TOP + thick, BOARD, 2);
            }
        }
    }

    /** Draws each marked digit small, in a 3 x 3 layout within the cell. */
    private static void paintMarks(Graphics g, int bits, int x, int y) {
        for (int d = 0; d < 9; d++) {
            if (0 != (bits & 1 << d)) {
                // Marks sit 6 pixels apart: digit 5 (d 4) is drawn at x + 8, y + 7.
                int left = x + 2 + d % 3 * 6;
                int top = y + 1 + d / 3 * 6;
                for (int p = 0; p < 15; p++) {
                    // Pixel p is row p / 3, column p % 3, read from bit 14 - p, so the first row
                    // uses the three highest of the 15 bits.
                    if (0 != (TINY_DIGITS[d] & 1 << 14 - p)) {
                        g.fillRect(left + p % 3, top + p / 3, 1, 1);
                    }
                }
            }
        }
    }
}
