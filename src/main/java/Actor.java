/*
 * Loads a multi-part animated character from a binary ".dat" resource and its PNG strips, then
 * plays and draws named animations. Each strip image stacks variable-height entries vertically;
 * every animation frame is a list of parts, and each part picks a strip, an entry within it and an
 * x/y offset from the actor position. Timing is fixed point: update advances frameTick by ticks
 * times speed, and the frame shown is frameTick >> 10. When a non-looping animation other than
 * "still" ends, the actor returns to "still" and reports the finished name to the canvas through
 * onPetAction.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    public String[] stripNames;
    public int currentAnimation;
    private int frameTick;
    private int frameLength;
    public boolean still;
	private boolean looping;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    private byte[][][] partX;
    private byte[][][] partY;
    private byte[][][] partImageIndex;
    private byte[][][] partFrameIndex;
    public String[] animationKeys;
    private short[][] partOffsets;
    private byte[][] partSizes;
    private byte[] imageWidths;
    private Image[] images;
    private int speed;
    private LemmingGame canvas;

    /**
     * The stream is read in order: width, height, strip count, strip names, per strip an entry
     * count and its entries, then animation count and per animation its key, frame count, and per
     * frame its parts as four shorts each. Every part value is narrowed to a byte, so it must lie
     * in -128..127.
     */
    public Actor(LemmingGame canvas, String loadFrom, int speed) throws IOException {
		System.gc();
		Runtime.getRuntime().freeMemory();
        this.canvas = canvas;
        this.speed = speed;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + loadFrom + ".dat"));
        this.width = stream.readShort();
        this.height = stream.readShort();
        short count = stream.readShort();
        this.stripNames = new String[count];

        short size;
        for(int n = 0; n < count; ++n) {
            this.stripNames[n] = stream.readUTF();
        }

        this.partOffsets = new short[count][];
        this.partSizes = new byte[count][];
        this.imageWidths = new byte[count];
        this.images = new Image[count];

        for(int a = 0; a < count; ++a) {
            // A strip with zero entries loads no image and leaves its offset and size arrays null,
            // so no part may reference it.
            if((size = stream.readShort()) != 0) {
                this.images[a] = Image.createImage("/" + this.stripNames[a] + ".png");
                this.imageWidths[a] = (byte)this.images[a].getWidth();
                this.partOffsets[a] = new short[size];
                this.partSizes[a] = new byte[size];

                for(int b = 0; b < size; ++b) {
                    // Offsets are running sums of the earlier entry heights: sizes 10, 12, 8 give
                    // offsets 0, 10, 22.
                    this.partOffsets[a][b] = (short)(b == 0?0:this.partOffsets[a][b - 1] + this.partSizes[a][b - 1]);
                    // The first short of each entry is read only to advance the stream.
                    stream.readShort();
                    this.partSizes[a][b] = (byte)stream.readShort();
                }
            }
        }

        System.gc();
        count = stream.readShort();
        this.partX = new byte[count][][];
        this.partY = new byte[count][][];
        this.partImageIndex = new byte[count][][];
        this.partFrameIndex = new byte[count][][];
        this.animationKeys = new String[count];

        for(int anim = 0; anim < count; ++anim) {
            this.animationKeys[anim] = stream.readUTF();
            size = stream.readShort();
            this.partX[anim] = new byte[size][];
            this.partY[anim] = new byte[size][];
            this.partImageIndex[anim] = new byte[size][];
            this.partFrameIndex[anim] = new byte[size][];

            for(int frame = 0; frame < size; ++frame) {
                short partCount = stream.readShort();
                this.partX[anim][frame] = new byte[partCount];
                this.partY[anim][frame] = new byte[partCount];
                this.partImageIndex[anim][frame] = new byte[partCount];
                this.partFrameIndex[anim][frame] = new byte[partCount];

                for(int part = 0; part < partCount; ++part) {
                    this.partX[anim][frame][part] = (byte)stream.readShort();
                    this.partY[anim][frame][part] = (byte)stream.readShort();
                    this.partImageIndex[anim][frame][part] = (byte)stream.readShort();
                    this.partFrameIndex[anim][frame][part] = (byte)stream.readShort();
                }
            }
        }

        stream.close();
        // Every actor starts on the non-looping "still" animation, so the data must define that
        // key.
        this.setAnimation("still", false);
        System.gc();
		Runtime.getRuntime().freeMemory();
	}

    /**
     * Each frame lasts 1024 units, so with speed 256 and ticks of 1 a frame shows for four
     * updates; a three-frame animation has frameLength 3072.
     */
    public final void update(int ticks) {
        this.frameTick += ticks * this.speed;

		if (this.frameTick >= this.frameLength) {
			if (this.looping) {
				this.frameTick -= this.frameLength;
			} else {
				// A one-shot animation holds its last frame: 3071 >> 10 is 2, the final index of
				// three frames.
				this.frameTick = this.frameLength - 1;
				if (!this.still) {
					// The name is read before setAnimation changes currentAnimation, so the
					// callback receives the animation that just finished.
					String animName = this.animationKeys[this.currentAnimation];
					this.setAnimation("still", false);

					this.canvas.onPetAction(animName);
				}
			}
		}
	}

    public final void draw(Graphics g) {
        int frame;
        // An animation with no frames has frameLength 0, frame 0 is not below its length, and
        // nothing is drawn.
        if((frame = this.frameTick >> 10) < this.partX[this.currentAnimation].length) {
            for(int part = 0; part < this.partX[this.currentAnimation][frame].length; ++part) {
                int partX = this.partX[this.currentAnimation][frame][part] + this.offsetX;
                int partY = this.partY[this.currentAnimation][frame][part] + this.offsetY;
                byte partFrameIndex = this.partFrameIndex[this.currentAnimation][frame][part];
                byte partImageIndex = this.partImageIndex[this.currentAnimation][frame][part];
                // Clip to the entry's height and shift the strip up by its offset.
                g.setClip(partX, partY, this.imageWidths[partImageIndex], this.partSizes[partImageIndex][partFrameIndex]);
                g.drawImage(this.images[partImageIndex], partX, partY - this.partOffsets[partImageIndex][partFrameIndex], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sets the still and looping flags first, then searches animationKeys linearly; a match
     * restarts at frameTick 0.
     */
    public final void setAnimation(String key, boolean loop) {
        this.still = key.equals("still");
        this.looping = loop;

        int a;
        for(a = 0; a < this.animationKeys.length; ++a) {
            if(this.animationKeys[a].equals(key)) {
                this.frameTick = 0;
                this.currentAnimation = a;
                break;
            }
        }

        // An unknown key falls back to "still" without looping.
        if(a == this.animationKeys.length) {
            this.setAnimation("still", false);
        } else {
            // Frame count shifted into the 1024-per-frame scale that update and draw use.
            this.frameLength = this.partX[a].length << 10;
        }
    }

    public final void playRandomAnimation(String[] keys, boolean loop) {
        if(keys.length == 0) {
            return;
        }

        // Does nothing for an empty list; otherwise picks one key via LemmingGame.randomBelow and
        // plays it with the given loop flag.
        this.setAnimation(keys[LemmingGame.randomBelow(keys.length)], loop);
    }

    public final void setPosition(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
}
