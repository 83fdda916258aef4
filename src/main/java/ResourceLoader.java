import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the resources that ship in the JAR, by file name or by id.
 */
public final class ResourceLoader {
    /** Files of ids 65536 (title), 65537 (soft-key strip of 3) and 65538 (splash). */
    private static final String[] idFiles = { "title.png", "softkeys.png", "splash.png" };

    public static byte[] loadResource( int id ) throws IOException {
        return readBytes( idFiles[ id - 65536 ] );
    }

    /**
     * Null when the JAR holds no such file.
     */
    public static InputStream getStream( String name ) {
        return ResourceLoader.class.getResourceAsStream( "/" + name );
    }

    /**
     * Null when the JAR holds no such file.
     */
    public static byte[] readBytes( String name ) throws IOException {
        InputStream in = getStream( name );
        if( in == null ) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[ 1024 ];
        int n;
        while( ( n = in.read( buffer ) ) > 0 ) {
            out.write( buffer, 0, n );
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * A level's files are plain entries of the JAR, so a pack needs no opening or closing.
     */
    public static void openPack( int id ) {
    }

    public static void closePack() {
    }
}
