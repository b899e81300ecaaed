/*
 * Runs S3 uploads through the AWS TransferUtility for Flutter callers, keyed by a model id. init
 * builds an S3 client from an OssModel's credentials, protocol, path-style flag and endpoint,
 * stores the model in ossMap and opens an event channel whose sink later receives progress and
 * result events. upload, pause and resume look the model up by id and find transfers by object
 * key, which is the optional upload path prefixed to the file name. Success, error and failure
 * report through the interface defaults and then drop the model from ossMap, so init must run
 * again before that id can upload.
 */
package oss.flutter;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AwsClientHandler implements ClientHandlerInterface {
    @NotNull
    public final Context mContext;
    @NotNull
    public final java.lang.String TAG = "AwsClientHandler";
    @NotNull
    public HashMap<java.lang.String, OssModel> ossMap;
    @NotNull
    public static final AwsClientHandler.Companion Companion = new AwsClientHandler.Companion();
    @Nullable
    public static volatile AwsClientHandler instance;
    @Nullable
    public static android.content.Context appContext;
    
    public AwsClientHandler(android.content.Context mContext) {
        super();
        this.mContext = mContext;
        this.ossMap = new HashMap<>();
    }
    
    @NotNull
    public final java.lang.String getTAG() {
        return TAG;
    }
    
    /**
     * Reattaches callbacks to stored uploads whose key matches the model's key, resumes each one
     * and keeps the last one's id as the transfer id; filePath and fileId are not used. An unknown
     * id returns silently.
     */
    @java.lang.Override()
    public void resume(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName, @Nullable
    java.lang.String filePath, @Nullable
    java.lang.String fileId) {
        OssModel ossModel = ossMap.get(id);
        if (ossModel == null) {
            return;
        }
        TransferUtility utility = ossModel.getTransferUtility();
        // A model that was only initialised has no utility yet, so one is built on its stored
        // client to query the transfers the library has recorded.
        if (utility == null) {
            utility = new TransferUtility(ossModel.getS3Client(), mContext);
            // Kept, with the transfer id below, so cancelWithFileId and cancelAll reach it.
            ossModel.setTransferUtility(utility);
        }
        // The key is built only when absent, so a key from an earlier upload wins over
        // ossFileName; path "docs/" and name "a.txt" give "docs/a.txt".
        if (ossModel.getOssFileName() == null) {
            ossModel.setOssFileName(ossModel.getUploadPath() != null ? ossModel.getUploadPath() + ossFileName : ossFileName);
        }
        // Reattach a listener to the stored upload with the same key and resume it
        for (TransferObserver observer : utility.getTransfersWithType(TransferType.UPLOAD)) {
            if (Objects.equals(observer.getKey(), ossModel.getOssFileName())) {
                observer.setTransferListener(new TransferListener() {
                    @java.lang.Override()
                    public void onError(int id, @NotNull Exception ex) {
                        AwsClientHandler.this.setUploadError(ex, ossModel);
                    }

                    @java.lang.Override()
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        AwsClientHandler.this.setProgress(bytesCurrent, bytesTotal, ossModel);
                    }

                    @java.lang.Override()
                    public void onStateChanged(int id, @Nullable TransferState state) {
                        // COMPLETED and FAILED report to Flutter and remove the model, while
                        // CANCELED and PAUSED only detach this listener and send nothing.
                        if (state == TransferState.COMPLETED) {
                            AwsClientHandler.this.setUploadSuccess(ossModel);
                        }
                        if (state == TransferState.CANCELED) {
                            observer.cleanTransferListener();
                        }
                        if (state == TransferState.PAUSED) {
                            observer.cleanTransferListener();
                        }
                        if (state == TransferState.FAILED) {
                            // Reports a fixed message with isCancelled set to true.
                            AwsClientHandler.this.setUploadFail(ossModel, "aws\u7eed\u4f20\u4e0a\u4f20\u5931\u8d25", true);
                        }
                    }
                });
                ossModel.setTransferId(observer.getId());
                utility.resume(observer.getId());
            }
        }
    }
    
    /**
     * Starts a fresh upload of the whole file through upload rather than resuming a recorded
     * transfer.
     */
    @java.lang.Override()
    public void resumeUpload(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName, @NotNull
    java.lang.String filePath, @NotNull
    java.lang.String fileId) {
        upload(id, ossFileName, filePath, fileId);
    }
    
    /**
     * Always returns true; a second init with the same id replaces the map entry and registers
     * another stream handler under the same channel name.
     */
    @java.lang.Override()
    public boolean init(@NotNull
    OssModel ossModel, @NotNull
    BinaryMessenger messenger) {
        // Creates the library's network-loss handler so transfers can react to connectivity
        // changes.
        TransferNetworkLossHandler.getInstance(mContext);
        BasicAWSCredentials credentials = new BasicAWSCredentials(ossModel.getAccessKeyId(), ossModel.getAccessKeySecret());
        ClientConfiguration configuration = new ClientConfiguration();
        // Only the exact string "http" selects HTTP; null or any other value gives HTTPS.
        configuration.setProtocol(Objects.equals(ossModel.getProtocol(), "http") ? Protocol.HTTP : Protocol.HTTPS);
        S3ClientOptions options = S3ClientOptions.builder().setAccelerateModeEnabled(false).setPathStyleAccess(ossModel.isPathStyle())
                .build();
        AmazonS3Client client = new AmazonS3Client(credentials, configuration);
        client.setS3ClientOptions(options);
        client.setEndpoint(ossModel.getEndPoint());
        ossModel.setS3Client(client);
        ossMap.put(ossModel.getId(), ossModel);
        // One channel per model id, so several models stream their events separately.
        java.lang.String channelName = "mix.galnetra.com/Oss/UploadEvents_" + ossModel.getId();
        new EventChannel(messenger, channelName).setStreamHandler(new EventChannel.StreamHandler() {
            @java.lang.Override()
            public void onListen(@Nullable Object arguments, @Nullable EventChannel.EventSink events) {
                // Stores the sink that every reporter in the interface posts through.
                ossModel.setEventSink(events);
            }

            @java.lang.Override()
            public void onCancel(@Nullable Object arguments) {
            }
        });
        return true;
    }
    
    /**
     * Uploads filePath to the model's bucket under the prefixed key and stores fileId so every
     * event names it. Each call builds a new TransferUtility and overwrites the model's utility
     * and transfer id, so pause and cancel act on the latest upload.
     */
    @java.lang.Override()
    public void upload(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName, @NotNull
    java.lang.String filePath, @NotNull
    java.lang.String fileId) {
        OssModel ossModel = ossMap.get(id);
        if (ossModel == null) {
            return;
        }
        ossModel.setFileId(fileId);
        // An upload path of "uploads/" and name "a.png" give the key "uploads/a.png"; without a
        // path the name is the key.
        if (ossModel.getUploadPath() != null) {
            ossFileName = ossModel.getUploadPath() + ossFileName;
        }
        ossModel.setOssFileName(ossFileName);
        // Any exception while setting up the transfer is reported through setUploadError, which
        // also removes the model.
        try {
            TransferUtility utility = new TransferUtility(ossModel.getS3Client(), mContext);
            TransferObserver observer = utility.upload(ossModel.getBucketName(), ossFileName, new File(filePath));
            // Stored on the model so cancelWithFileId and cancelAll can cancel this transfer by
            // id.
            ossModel.setTransferUtility(utility);
            ossModel.setTransferId(observer.getId());
            observer.setTransferListener(new TransferListener() {
                @java.lang.Override()
                public void onError(int id, @NotNull Exception ex) {
                    AwsClientHandler.this.setUploadError(ex, ossModel);
                }

                @java.lang.Override()
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    AwsClientHandler.this.setProgress(bytesCurrent, bytesTotal, ossModel);
                }

                @java.lang.Override()
                public void onStateChanged(int id, @Nullable TransferState state) {
                    if (state == TransferState.COMPLETED) {
                        AwsClientHandler.this.setUploadSuccess(ossModel);
                    }
                    if (state == TransferState.CANCELED) {
                        observer.cleanTransferListener();
                    }
                    if (state == TransferState.PAUSED) {
                        observer.cleanTransferListener();
                    }
                    if (state == TransferState.FAILED) {
                        AwsClientHandler.this.setUploadFail(ossModel, "aws\u4e0a\u4f20\u5931\u8d25", true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            setUploadError(e, ossModel);
        }
    }
    
    /**
     * Takes the model id, not the fileId. It only acts once an upload has been started or resumed;
     * otherwise the entry stays.
     */
    @java.lang.Override()
    public void cancelWithFileId(@NotNull
    java.lang.String id) {
        OssModel ossModel = ossMap.get(id);
        if (ossModel != null && ossModel.getTransferUtility() != null) {
            // Cancelling leads to the CANCELED state, whose listener only detaches itself, so no
            // event reaches Flutter and the entry is removed here.
            ossModel.getTransferUtility().cancel(ossModel.getTransferId());
            ossMap.remove(id);
        }
    }
    
    /**
     * Cancels each stored transfer, then clears every model; models with no utility yet are
     * removed without a cancel call.
     */
    @java.lang.Override()
    public void cancelAll() {
        for (Map.Entry<java.lang.String, OssModel> entry : ossMap.entrySet()) {
            TransferUtility utility = entry.getValue().getTransferUtility();
            if (utility != null) {
                utility.cancel(entry.getValue().getTransferId());
            }
        }
        ossMap.clear();
    }
    
    /**
     * Each of the three result overrides sends the default event first and then removes the model,
     * so later pause, resume or cancel calls with that id do nothing until init runs again.
     */
    @java.lang.Override()
    public void setUploadError(@NotNull
    java.lang.Exception e, @NotNull
    OssModel ossModel) {
        ClientHandlerInterface.super.setUploadError(e, ossModel);
        ossMap.remove(ossModel.getId());
    }
    
    @java.lang.Override()
    public void setUploadSuccess(@NotNull
    OssModel ossModel) {
        ClientHandlerInterface.super.setUploadSuccess(ossModel);
        ossMap.remove(ossModel.getId());
    }
    
    @java.lang.Override()
    public void setUploadFail(@NotNull
    OssModel ossModel, @NotNull
    java.lang.String errorMsg, boolean isCancelled) {
        ClientHandlerInterface.super.setUploadFail(ossModel, errorMsg, isCancelled);
        ossMap.remove(ossModel.getId());
    }
    
    /**
     * Pauses every recorded upload whose key matches the model's key, detaching its listener first
     * so the pause sends no event; a utility built here is not stored on the model.
     */
    @java.lang.Override()
    public void pause(@NotNull
    java.lang.String id, @NotNull
    java.lang.String ossFileName) {
        OssModel ossModel = ossMap.get(id);
        if (ossModel == null) {
            return;
        }
        TransferUtility utility = ossModel.getTransferUtility();
        if (utility == null) {
            utility = new TransferUtility(ossModel.getS3Client(), mContext);
        }
        // Same key rule as resume: the upload path is prefixed only when the model has no key yet.
        if (ossModel.getOssFileName() == null) {
            ossModel.setOssFileName(ossModel.getUploadPath() != null ? ossModel.getUploadPath() + ossFileName : ossFileName);
        }
        for (TransferObserver observer : utility.getTransfersWithType(TransferType.UPLOAD)) {
            if (Objects.equals(observer.getKey(), ossModel.getOssFileName())) {
                observer.cleanTransferListener();
                utility.pause(observer.getId());
            }
        }
    }
    
    public static final class Companion {
        
        public Companion() {
            super();
        }
        
        @Nullable
        public final android.content.Context getAppContext() {
            return appContext;
        }
        
        public final void setAppContext(@Nullable
        android.content.Context context) {
            appContext = context;
        }
        
        /**
         * Double-checked locking: the outer check skips the lock once the handler exists, and the
         * inner check stops two threads from both constructing it. Later contexts only update
         * appContext, never mContext.
         */
        @Nullable
        public final AwsClientHandler getInstance(@NotNull
        android.content.Context context) {
            setAppContext(context);
            if (instance == null) {
                synchronized (AwsClientHandler.class) {
                    if (instance == null) {
                        instance = new AwsClientHandler(context);
                    }
                }
            }
            return instance;
        }
    }
}
