import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image. setScale sizes it in 10-bit fixed point (1024 draws it as it is); offsetX and
 * offsetY are its drawn width and height at that scale.
 */
public final class Frame {
    public final Image image;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    /** 16-bit ARGB 4444 pixels, made by the (data, palette) form only. */
    public short[] pixels;
    private int scale = 1024;
    private int[] argb;
    private Image scaled;

    public Frame( byte[] data ) {
        this( Image.createImage( data, 0, data.length ) );
    }

    public Frame( String name ) throws IOException {
        this( ResourceLoader.readBytes( name ) );
    }

    /**
     * Also decodes the pixels; a palette, given as a whole PLTE chunk, replaces the PNG's own.
     */
    public Frame( byte[] data, byte[] palette ) {
        this( palette == null ? data : GameCanvas.replacePngPalette( data, palette ) );
        load();
        pixels = new short[ argb.length ];
        for( int i = 0; i < argb.length; i++ ) {
            int c = argb[ i ];
            pixels[ i ] = (short) ( c >>> 28 << 12 | ( c >> 20 & 0xf ) << 8 | ( c >> 12 & 0xf ) << 4 | c >> 4 & 0xf );
        }
    }

    private Frame( Image image ) {
        this.image = image;
        width = offsetX = image.getWidth();
        height = offsetY = image.getHeight();
    }

    /**
     * Reads the pixels that scaling works from.
     */
    public void load() {
        if( argb == null ) {
            argb = new int[ width * height ];
            image.getRGB( argb, 0, width, 0, 0, width, height );
        }
    }

    public Frame[] splitFrames( int count ) {
        Frame[] frames = new Frame[ count ];
        int w = width / count;
        for( int i = 0; i < count; i++ ) {
            frames[ i ] = new Frame( Image.createImage( image, i * w, 0, w, height, 0 ) );
        }
        return frames;
    }

    public void setScale( int scale ) {
        if( scale != this.scale ) {
            this.scale = scale;
            scaled = null;
            offsetX = Math.max( 1, width * scale >> 10 );
            offsetY = Math.max( 1, height * scale >> 10 );
        }
    }

    /**
     * The image at the current scale, nearest pixel.
     */
    Image current() {
        if( scale == 1024 ) {
            return image;
        }
        if( scaled == null ) {
            load();
            int[] out = new int[ offsetX * offsetY ];
            for( int y = 0; y < offsetY; y++ ) {
                for( int x = 0; x < offsetX; x++ ) {
                    out[ y * offsetX + x ] = argb[ ( y * height / offsetY ) * width + x * width / offsetX ];
                }
            }
            scaled = Image.createRGBImage( out, offsetX, offsetY, true );
        }
        return scaled;
    }

    public void draw( Graphics g, int x, int y ) {
        g.drawImage( current(), x, y, Graphics.TOP | Graphics.LEFT );
    }

    public void drawAnchored( Graphics g, int x, int y, int anchor ) {
        g.drawImage( current(), x, y, anchor );
    }
}
