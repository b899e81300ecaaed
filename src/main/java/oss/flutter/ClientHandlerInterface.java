/*
 * Declares the upload operations each storage backend implements and supplies default reporters
 * that turn progress and results into maps sent to Flutter through the model's event sink. Every
 * event map carries an event name and the model's fileId, and posting goes through the main looper
 * because Flutter event sinks are used on the platform thread. The companion picks the backend:
 * type "aws_s3" gets the AWS singleton, and any other value, null included, gets
 * OssClientHandler's.
 */
package oss.flutter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClientHandlerInterface {
    @NotNull
    Companion Companion = new Companion();
    
    boolean init(@NotNull
    OssModel ossModel, @NotNull
    BinaryMessenger messenger);
    
    void upload(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName, @NotNull
    java.lang.String filePath, @NotNull
    java.lang.String fileId);
    
    void cancelWithFileId(@NotNull
    java.lang.String id);
    
    void cancelAll();
    
    /**
     * Sends onUploadSuccess with only the fileId besides the event name.
     */
    default void setUploadSuccess(@NotNull
    OssModel ossModel) {
        HashMap<java.lang.String, Object> map = new HashMap<>();
        map.put("event", "onUploadSuccess");
        map.put("fileId", ossModel.getFileId());
        new Handler(Looper.getMainLooper()).post(() -> ossModel.getEventSink().success(map));
    }
    
    /**
     * Shares the onUploadFail event name with setUploadFail but sends no isCancelled flag; a null
     * exception message becomes the string "null" through String.valueOf.
     */
    default void setUploadError(@NotNull
    java.lang.Exception e, @NotNull
    OssModel ossModel) {
        HashMap<java.lang.String, Object> map = new HashMap<>();
        map.put("event", "onUploadFail");
        map.put("fileId", ossModel.getFileId());
        map.put("errMsg", java.lang.String.valueOf(e.getMessage()));
        new Handler(Looper.getMainLooper()).post(() -> ossModel.getEventSink().success(map));
    }
    
    /**
     * isCancelled lets the Dart side tell a failure from a cancellation under the same
     * onUploadFail event.
     */
    default void setUploadFail(@NotNull
    OssModel ossModel, @NotNull
    java.lang.String errorMsg, boolean isCancelled) {
        HashMap<java.lang.String, Object> map = new HashMap<>();
        map.put("event", "onUploadFail");
        map.put("fileId", ossModel.getFileId());
        map.put("errMsg", errorMsg);
        map.put("isCancelled", isCancelled);
        new Handler(Looper.getMainLooper()).post(() -> ossModel.getEventSink().success(map));
    }
    
    /**
     * Progress is the fraction of bytes sent, e.g. 512 of 2048 gives 0.25; multiplying by 1.0
     * forces double division, so a zero total yields NaN or Infinity instead of throwing.
     */
    default void setProgress(long currentSize, long totalSize, @NotNull
    OssModel ossModel) {
        HashMap<java.lang.String, Object> map = new HashMap<>();
        map.put("event", "onProgress");
        map.put("fileId", ossModel.getFileId());
        map.put("progress", currentSize / (totalSize * 1.0));
        new Handler(Looper.getMainLooper()).post(() -> ossModel.getEventSink().success(map));
    }
    
    /**
     * The content URI's authority is the app's package name plus ".sharefileprovider" and must
     * match a declared provider; below API 24 a plain file URI is returned.
     */
    @NotNull
    default android.net.Uri getUriByPath(@NotNull
    android.content.Context context, @NotNull
    java.lang.String filePath) {
        // From API 24 on, files are shared through the library's FileProvider
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context,
                    context.getApplicationInfo().packageName + ".sharefileprovider", new File(filePath));
        }
        return Uri.fromFile(new File(filePath));
    }
    
    void resume(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName, @Nullable
    java.lang.String filePath, @Nullable
    java.lang.String fileId);
    
    void pause(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName);
    
    void resumeUpload(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName, @NotNull
    java.lang.String filePath, @NotNull
    java.lang.String fileId);
    
    final class Companion {
        
        /**
         * Each call goes to a companion factory, which for AWS returns the shared singleton and
         * also records the context.
         */
        @Nullable
        public final ClientHandlerInterface getClientHandler(@NotNull
        android.content.Context context, @Nullable
        java.lang.String type) {
            if (Objects.equals(type, "aws_s3")) {
                return AwsClientHandler.Companion.getInstance(context);
            }
            return OssClientHandler.Companion.with(context);
        }
    }
}
