import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A named sprite: <name>.png holds its frames side by side, <name>.spr a count byte and nine data
 * bytes per frame (0-5 anchor offsets, 8 the steer value of a car frame). Its one sequence runs
 * through the frames in order. The particle form draws a small square instead of a frame.
 */
public final class Sprite {
    private static final int[] particleColors = { 0xffd040, 0xffffff, 0xff4020 };

    public String name;
    public Frame[] frames;
    /** Each frame's data bytes. */
    public byte[][] anchors;
    public int[][] sequences;
    public int sequence;
    public int frame;
    public int offsetX;
    public int offsetY;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public boolean effect;
    public boolean finished;
    public boolean removable;
    private int transform;
    private int type = -1;
    private int size;
    private int life;

    /**
     * The mode is RaceScreen.loadSprite's, which preloads the frames itself when it is not 0.
     */
    public Sprite( String name, int mode ) throws IOException {
        this.name = name;
        DataInputStream in = new DataInputStream( ResourceLoader.getStream( name + ".spr" ) );
        anchors = new byte[ in.read() ][ 9 ];
        sequences = new int[ 1 ][ anchors.length ];
        for( int i = 0; i < anchors.length; i++ ) {
            in.readFully( anchors[ i ] );
            sequences[ 0 ][ i ] = i;
        }
        in.close();
        frames = new Frame( name + ".png" ).splitFrames( anchors.length );
    }

    public Sprite( Sprite template ) {
        name = template.name;
        frames = template.frames;
        anchors = template.anchors;
        sequences = template.sequences;
        sequence = template.sequence;
        frame = template.frame;
        offsetX = template.offsetX;
        offsetY = template.offsetY;
        transform = template.transform;
    }

    /**
     * A particle: type 3 sparks, 4 a knock, 9 a crash; direction 0 drifts left, 1 right, 2 rises.
     */
    public Sprite( int x, int y, int type, int direction, int size ) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.size = Math.max( 1, size );
        velX = direction == 0 ? -2 : direction == 1 ? 2 : 0;
        velY = -1;
    }

    public int width() {
        return frames[ currentFrame() ].width;
    }

    public int height() {
        return frames[ currentFrame() ].height;
    }

    public int frameCount() {
        return frames.length;
    }

    public byte[] getFrameBytes( int index ) {
        return anchors[ index ];
    }

    public int currentFrame() {
        return sequences[ sequence ][ frame ];
    }

    public void setFrame( int index ) {
        frame = index;
    }

    /**
     * Axis 1 mirrors left to right, any other top to bottom; flipped 0 draws the frame as it is.
     */
    public void setFlip( int flipped, int axis ) {
        transform = flipped == 0 ? 0 : axis == 1 ? 2 : 1;
    }

    public void setOrigin( int x, int y ) {
        offsetX = x;
        offsetY = y;
    }

    public void setPosition( int x, int y, int anchor ) {
        int w = frames == null ? size : width();
        int h = frames == null ? size : height();
        this.x = ( anchor & Graphics.HCENTER ) != 0 ? x - ( w >> 1 ) : ( anchor & Graphics.RIGHT ) != 0 ? x - w : x;
        this.y = ( anchor & Graphics.VCENTER ) != 0 ? y - ( h >> 1 ) : ( anchor & Graphics.BOTTOM ) != 0 ? y - h : y;
    }

    /**
     * Moves by the velocity. A particle ends after 6 updates, a sprite after its sequence when it
     * is an effect, or else starts the sequence again; an ended effect may be removed.
     */
    public void update() {
        x += velX;
        y += velY;
        if( frames == null ) {
            finished = ++life > 6;
        }
        else if( ++frame >= sequences[ sequence ].length ) {
            frame = 0;
            finished = effect;
        }
        removable = effect;
    }

    public void draw( Graphics g ) {
        if( frames == null ) {
            g.setColor( particleColors[ type == 3 ? 0 : type == 4 ? 1 : 2 ] );
            g.fillRect( x, y, size, size );
            return;
        }
        draw( g, x, y );
    }

    public void draw( Graphics g, int x, int y ) {
        Image image = frames[ currentFrame() ].current();
        g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT );
    }
}
