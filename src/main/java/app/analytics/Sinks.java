package app.analytics;

import android.content.Context;

import app.analytics.AnalyticsConstants.FileNames;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * @apiNote 事件落盘的目录：每个优先级一个文件夹
 * <p>
 * 写入中的文件名为 tmp_&lt;毫秒&gt;；轮换时改名为 ready_&lt;同一毫秒&gt;，交给上传
 */
public class Sinks {

    private static final String TMP_PREFIX = "tmp_";
    private static final String READY_PREFIX = "ready_";

    public enum SinkPriority {
        NORMAL, PRIORITIZED
    }

    private static Sink normal;
    private static Sink prioritized;

    /**
     * 目录为 files/{@link FileNames#DIRECTORY_NAME}/&lt;优先级小写&gt;
     */
    public static void init(Context context) {
        File root = new File(context.getFilesDir(), FileNames.DIRECTORY_NAME);
        normal = new Sink(root, SinkPriority.NORMAL);
        prioritized = new Sink(root, SinkPriority.PRIORITIZED);
    }

    public static Sink getSink(SinkPriority priority) {
        return isPrioritized(priority) ? prioritized : normal;
    }

    public static boolean isPrioritized(SinkPriority priority) {
        return priority == SinkPriority.PRIORITIZED;
    }

    public static class Sink {
        private final File directory;
        private final SinkPriority level;

        public Sink(File root, SinkPriority level) {
            this.directory = new File(root, level.name().toLowerCase(Locale.ROOT));
            this.level = level;
        }

        public File getDirectory() {
            return directory;
        }

        public SinkPriority getLevel() {
            return level;
        }

        /**
         * @return 最新的 tmp 文件，没有时新建一个
         */
        public File availableTmpFile() throws IOException {
            File[] tmpFiles = list(TMP_PREFIX);
            return tmpFiles.length > 0 ? tmpFiles[tmpFiles.length - 1] : newTmpFile();
        }

        /**
         * 把 tmp 改名为 ready（交给上传），并返回一个新的 tmp 文件
         */
        public File rotateTmp(File tmp) throws IOException {
            File ready = new File(directory, READY_PREFIX + tmp.getName().substring(TMP_PREFIX.length()));
            if (!tmp.renameTo(ready)) {
                throw new IOException("failed to rename " + tmp + " to " + ready.getName());
            }
            return newTmpFile();
        }

        /**
         * 新建 tmp_&lt;毫秒&gt;；同名的 tmp 或 ready 已存在时取下一毫秒
         */
        public File newTmpFile() throws IOException {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("failed to create " + directory);
            }
            for (long millis = System.currentTimeMillis(); ; millis++) {
                File file = new File(directory, TMP_PREFIX + millis);
                if (!new File(directory, READY_PREFIX + millis).exists() && file.createNewFile()) {
                    return file;
                }
            }
        }

        /**
         * @return 待上传的 ready 文件，旧的在前
         */
        public File[] readyFiles() {
            return list(READY_PREFIX);
        }

        private File[] list(String prefix) {
            File[] files = directory.listFiles((dir, name) -> name.startsWith(prefix));
            if (files == null) {
                return new File[0];
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(millis(a), millis(b));
                }

                private long millis(File file) {
                    return Long.parseLong(file.getName().substring(prefix.length()));
                }
            });
            return files;
        }
    }
}
