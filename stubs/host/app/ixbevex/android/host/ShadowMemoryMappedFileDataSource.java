// Stand-in for the framework's mmap of an APK, which a JVM refuses: a Robolectric shadow (host stand-in).
package app.ixbevex.android.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Feeds the same bytes to the APK signature check with a positional read instead of a mapped
 * buffer, so the real v2/v3 verification still runs over the file.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    private FileDescriptor fd;
    private long position;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor fd, long position, long size) {
        this.fd = fd;
        this.position = position;
        this.size = size;
    }

    @Implementation
    protected long size() {
        return size;
    }

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int length)
            throws Exception {
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        // The stream is not closed: the descriptor belongs to the caller.
        FileChannel channel = new FileInputStream(fd).getChannel();
        // The range is copied into one heap buffer of length bytes, where the framework hands the
        // digester a mapped view of the file.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        long at = position + offset;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, at + buffer.position());
            if (read < 0) throw new java.io.EOFException();
        }
        buffer.flip();
        consume.invoke(digester, buffer);
    }
}
