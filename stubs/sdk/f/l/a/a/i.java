// Stand-in for the channel reader that the app ships (no registry serves it): reads the channel that
// a packing step wrote into the installed APK's signing block, as an ID-value pair with
// CHANNEL_ID whose value is the channel name in UTF-8. Null when the APK holds none.
package f.l.a.a;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class i {

    /** "CHNL" */
    private static final int CHANNEL_ID = 0x43484e4c;

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    public static String b(Context context) {
        String path = context.getApplicationInfo().sourceDir;
        if (path == null) {
            return null;
        }
        try (RandomAccessFile apk = new RandomAccessFile(path, "r")) {
            // End of central directory: the last record with its signature, followed by at most a
            // 65535-byte comment.
            int tailLength = (int) Math.min(apk.length(), EOCD_SIZE + 0xffff);
            ByteBuffer tail = read(apk, apk.length() - tailLength, tailLength);
            int eocd = tailLength - EOCD_SIZE;
            while (eocd >= 0 && tail.getInt(eocd) != EOCD_SIGNATURE) {
                eocd--;
            }
            if (eocd < 0) {
                return null;
            }
            long centralDirectory = tail.getInt(eocd + 16) & 0xffffffffL;
            if (centralDirectory < 24) {
                return null;
            }
            // The signing block ends right before the central directory: size (8), magic (16).
            ByteBuffer footer = read(apk, centralDirectory - 24, 24);
            String magic = new String(footer.array(), 8, 16, StandardCharsets.US_ASCII);
            long blockSize = footer.getLong(0);
            if (!BLOCK_MAGIC.equals(magic) || blockSize < 24 || blockSize > centralDirectory - 8) {
                return null;
            }
            // Pairs: length (8, counting the id), id (4), value.
            ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                int id = pairs.getInt();
                if (length < 4 || length - 4 > pairs.remaining()) {
                    return null;
                }
                if (id == CHANNEL_ID) {
                    return new String(pairs.array(), pairs.position(), (int) length - 4, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + (int) length - 4);
            }
        } catch (IOException e) {
            // no readable APK: no channel
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
