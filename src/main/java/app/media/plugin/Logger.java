/*
 * Appends tagged log lines to a per-day text file under the app's external files directory and
 * prunes files older than a retention window. Every level method funnels into log, which checks
 * only the enabled and writeToFile switches before calling writeToFile. The level character is
 * written into each line but filters nothing. deleteExpiredLogs is not called from here and runs
 * only when invoked.
 */
package app.media.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志输出工具类
 */

public class Logger {


    /**
     * Both switches must be true for log to write anything.
     */
    public static Boolean enabled = true;
    public static Boolean writeToFile = true;

    public static char level = 'v';
    public static int retentionDays = 7;

    /**
     * Files are named yyyy-MM-dd plus this suffix; deleteExpiredLogs takes the date from the text
     * before the first underscore, so the suffix must start with one.
     */
    public static String LOG_FILE_SUFFIX = "_magic_log.txt";

    public static SimpleDateFormat timeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    public static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd");

    public static void verbose(String tag, Object msg){
        log(tag, msg.toString(), 'v');
    }

    public static void debug(String tag, Object msg){
        log(tag, msg.toString(), 'd');
    }

    public static void info(String tag, Object msg){
        log(tag, msg.toString(), 'i');
    }

    public static void warn(String tag, Object msg){
        log(tag, msg.toString(), 'w');
    }

    public static void error(String tag, Object msg){
        log(tag, msg.toString(), 'e');
    }

    public static void error(String tag, Throwable ex){
        log(tag, stackTraceToString(ex), 'e');
    }

    public static void error(String tag, String msg){
        log(tag, msg, 'e');
    }

    public static void info(String tag, String msg){
        log(tag, msg, 'i');
    }

    public static void verbose(String tag, String msg){
        log(tag, msg, 'v');
    }

    public static void warn(String tag, String msg){
        log(tag, msg, 'w');
    }

    public static void debug(String tag, String msg){
        log(tag, msg, 'd');
    }

    /**
     * Subtracts retentionDays from the day of month and lets the lenient Calendar roll over,
     * keeping the current time of day; on the 3rd, DATE becomes -4, which resolves to seven days
     * earlier in the previous month.
     */
    public static long getCutoffTime() {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        int day = cal.get(Calendar.DATE);
        cal.set(Calendar.DATE, day - retentionDays);
        return cal.getTime().getTime();
    }

    public static String getLogDirectory() {
        // App内写目录
        String state = Environment.getExternalStorageState();
        // Null is returned only when external storage is unmounted and removable; otherwise logs
        // go to a Log folder under the app's external files directory.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            if (Environment.isExternalStorageRemovable()) {
                return null;
            }
        }
        return FlutterMgcUtilPlugin.Companion.getAppContext().getExternalFilesDir(null).getPath() + "/Log";
    }

    /**
     * 写日志
     */
    public static void log(String tag, String msg, char level) {
        if(enabled){
            //写入日志文件
            if (writeToFile) {
               writeToFile(String.valueOf(level), tag, msg);
            }
        }
    }

    public static void writeToFile(String level, String tag, String msg) {
        // From API 23 on, nothing is written unless the app context exists and holds
        // WRITE_EXTERNAL_STORAGE; a null context yields -1, which never equals PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 23 &&
                (FlutterMgcUtilPlugin.Companion.getAppContext() != null ? FlutterMgcUtilPlugin.Companion.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) : -1) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Date now = new Date();

        String date = dateFormat.format(now);
        // One line per call: timestamp, level, tag and message separated by four spaces.
        String dateLogContent = timeFormat.format(now) + "    " + level + "    " + tag + "    " + msg;

        String path = getLogDirectory();

        if (path == null || "".equals(path)) {
            return;
        }

        try {

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }

            String filename = date + LOG_FILE_SUFFIX;
            File file = new File(path + File.separator + filename);
            FileWriter filerWriter = new FileWriter(file, true);//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(dateLogContent);
            bufWriter.newLine();
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void deleteExpiredLogs() {

        String path = getLogDirectory();
        if (path == null) {
            return;
        }

        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }

        long cutoff = getCutoffTime();

        String[] files = dir.list();
        if (files == null) {
            return;
        }

        for (String file : files) {
            // Names not beginning with a yyyy-MM-dd date fail to parse; the exception is printed
            // and that file is kept.
            String fileDate = file.split("_")[0];
            try {
                Date date = dateFormat.parse(fileDate);
                // A name parses to midnight while the cutoff keeps the current time of day, so the
                // file dated exactly retentionDays ago is already deleted.
                if (date.getTime() <= cutoff) {
                    //开始删除
                    File f = new File(dir, file);
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将异常堆栈转换为字符串
     */
    public static String stackTraceToString(Throwable ex) {
        StringWriter error = new StringWriter();
        PrintWriter pw = new PrintWriter(error);
        try {
            ex.printStackTrace(pw);
            return error.toString();
        } finally {
            pw.close();
        }
    }
}
