/*
 * Draws and measures text in the numbered styles: a style's font and colour come from two entries
 * of Config.fontIndices, and fontHeights caches each style's line height when the class loads.
 * Text ids go through GameCanvas.getText first. Multi-line text is split by GameCanvas.wrapText
 * and stepped down by fontHeights. A non-black colour is drawn by GameCanvas.drawFontText, and
 * black by Graphics.drawString.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the styles of Config.fontIndices with the device's system fonts: a style's
 * colour other than black gets a black outline. Text ids index GameCanvas.texts.
 */
public final class TextRenderer {
    /**
     * Holds one height per style; fontIndices has two ints per style, so its 18 entries give 9
     * styles.
     */
    public static final int[] fontHeights = new int[ Config.fontIndices.length >> 1 ];

    static {
        // Runs at class load, so every style's height is set before any draw or measure reads it.
        for( int i = 0; i < fontHeights.length; i++ ) {
            loadFont( i );
        }
    }

    public static void loadFont( int style ) {
        fontHeights[ style ] = font( style ).getHeight();
    }

    private static Font font( int style ) {
        return Config.fonts[ Config.fontIndices[ style << 1 ] ];
    }

    public static void drawText( int style, Graphics g, int id, int x, int y, int anchor ) {
        drawText( style, g, GameCanvas.getText( id ), x, y, anchor );
    }

    /**
     * Anchor VCENTER centres the line on y.
     */
    public static void drawText( int style, Graphics g, String text, int x, int y, int anchor ) {
        // Moves y up by half a line and swaps VCENTER for TOP, since drawString takes no VCENTER
        // anchor; a 16-pixel line centred on 100 is drawn from 92.
        if( ( anchor & Graphics.VCENTER ) != 0 ) {
            y -= fontHeights[ style ] >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        int color = Config.fontIndices[ ( style << 1 ) + 1 ];
        if( color != 0 ) {
            GameCanvas.drawFontText( g, style, text, 0, color, x, y, anchor );
            return;
        }
        g.setFont( font( style ) );
        g.setColor( color );
        g.drawString( text, x, y, anchor );
    }

    /**
     * One line under the other from y; anchor VCENTER centres the block on y, BOTTOM ends it there.
     */
    public static void drawLines( int style, Graphics g, String[] lines, int x, int y, int anchor ) {
        int lineHeight = fontHeights[ style ];
        if( ( anchor & Graphics.VCENTER ) != 0 ) {
            // Lifts the first line by half the distance between the first and last lines; three
            // 16-pixel lines start 16 above y, and each line is then centred by drawText.
            y -= ( lines.length - 1 ) * lineHeight >> 1;
        }
        else if( ( anchor & Graphics.BOTTOM ) != 0 ) {
            y -= ( lines.length - 1 ) * lineHeight;
        }
        for( int i = 0; i < lines.length; i++ ) {
            drawText( style, g, lines[ i ], x, y + i * lineHeight, anchor );
        }
    }

    public static void drawWrappedText( int style, Graphics g, int id, int x, int y, int width, int anchor ) {
        drawLines( style, g, GameCanvas.wrapText( GameCanvas.getText( id ), width, style ), x, y, anchor );
    }

    public static int textHeight( int style, String text, int width ) {
        // Gives the wrapped line count times the line height, so text that wraps to no lines
        // measures 0.
        return GameCanvas.wrapText( text, width, style ).length * fontHeights[ style ];
    }

    public static int textHeight( int style, int id, int width ) {
        return textHeight( style, GameCanvas.getText( id ), width );
    }

    public static int charWidth( int style, char c ) {
        return font( style ).charWidth( c );
    }

    public static int measureWidth( int style, String text ) {
        return font( style ).stringWidth( text );
    }

    public static int textWidth( int style, int id ) {
        return measureWidth( style, GameCanvas.getText( id ) );
    }
}
