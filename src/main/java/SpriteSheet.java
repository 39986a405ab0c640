/*
 * Draws frames from a grid sprite sheet and steps through frame sequences. Cells are numbered row
 * by row, and setFrame turns a cell number into the source offset that draw and drawFrame subtract
 * while clipping to one cell. play starts a sequence, and update advances it in fixed point with
 * 1024 units per sequence entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image image;
    private int sheetWidth;
    private int sheetHeight;
    public int offsetX = 0;
    public int offsetY = 0;
    public int cellWidth;
    public int cellHeight;
    private int[] sequence;
    private int speed;
    private int sequenceLength;
    private int position;
    public int state;
    private int columns;
    private int rows;
    private int drawX;
    private int drawY;
    private boolean loop;
    public boolean finished;

    public SpriteSheet(Image image, int cellWidth, int cellHeight) {
        this.image = image;
        this.sheetWidth = image.getWidth();
        this.sheetHeight = image.getHeight();
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.sequence = null;
        this.loop = false;
        this.finished = true;
        // Integer division drops any partial cell at the right or bottom edge.
        this.columns = this.sheetWidth / this.cellWidth;
        this.rows = this.sheetHeight / cellHeight;
        this.setFrame(0);
    }

    public final void update(int ticks) {
        if (this.sequence != null) {
            this.position += ticks * this.speed;

            // A looping sequence wraps; a one-shot one sets finished and holds its last entry,
            // e.g. four entries clamp at 4095, index 3.
            if (this.position >= this.sequenceLength) {
                if (this.loop) {
                    this.position -= this.sequenceLength;
                } else {
                    this.finished = true;
                    this.position = this.sequenceLength - 1;
                }
            }

            try {
                // Any exception from an out-of-range frame lookup just ends the update.
                this.setFrame(this.sequence[this.position >> 10]);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Passing -1 keeps the current frame; the clip is left set on g afterwards.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        if (frame != -1) {
            this.setFrame(frame);
        }

        g.setClip(x, y, this.cellWidth, this.cellHeight);
        g.drawImage(this.image, x - this.drawX, y - this.drawY, 0);
    }

    public final void draw(Graphics g, LemmingGame game) {
        // offsetX/offsetY are world coordinates, shifted by the game's view origin to screen
        // space.
        int drawAtX = this.offsetX - game.viewX;
        int drawAtY = this.offsetY - game.viewY;

        g.setClip(drawAtX, drawAtY, this.cellWidth, this.cellHeight);
        g.drawImage(this.image, drawAtX - this.drawX, drawAtY - this.drawY, 0);
    }

    public final void setFrame(int frame) {
        this.state = frame;

        // With 4 columns of 16x16 cells, frame 6 gives drawX 32 and drawY 16; a single-row sheet
        // uses frame * cellWidth directly.
        if (this.rows == 1) {
            this.drawX = frame * this.cellWidth;
            this.drawY = 0;
        } else {
            this.drawX = frame % this.columns * this.cellWidth;
            this.drawY = frame / this.columns * this.cellHeight;
        }
    }

    public final void setPosition(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * The frames array must be non-empty, since entry 0 is shown at once.
     */
    public final void play(int[] frames, int speed, boolean loop) {
        this.loop = loop;
        this.finished = false;
        this.sequence = frames;
        this.speed = speed;
        this.sequenceLength = frames.length << 10;
        this.position = 0;
        this.setFrame(this.sequence[0]);
    }
}
