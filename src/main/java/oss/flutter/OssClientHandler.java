package oss.flutter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OssClientHandler implements ClientHandlerInterface {
   @NotNull
   public final Context mContext;
   @NotNull
   public final String TAG = "OssClientHandler";
   @NotNull
   public HashMap<String, OssModel> ossMap;
   @Nullable
   public static volatile OssClientHandler instance;
   @Nullable
   public static Context applicationContext;
   @NotNull
   public static final OssClientHandler.Companion Companion = new OssClientHandler.Companion();

   public static final void setApplicationContext(Context context) {
      OssClientHandler.applicationContext = context;
   }

   public static final Context getApplicationContext() {
      return applicationContext;
   }

   public static final OssClientHandler getInstance() {
      return instance;
   }

   public static final void setInstance(OssClientHandler handler) {
      instance = handler;
   }

   @NotNull
   public final String getTAG() {
      return this.TAG;
   }

   public OssClientHandler(Context mContext) {
      this.mContext = mContext;
      this.ossMap = new HashMap();
   }

   @Override
   public boolean init(@NotNull OssModel ossModel, @NotNull BinaryMessenger messenger) {
      Intrinsics.checkNotNullParameter(ossModel, "ossModel");
      Intrinsics.checkNotNullParameter(messenger, "messenger");
      // Plain AK/SK credentials when STS is off and no security token is set
      boolean usePlainText = false;
      if (!ossModel.isStsToken()) {
         CharSequence securityToken = ossModel.getSecurityToken();
         usePlainText = securityToken == null || securityToken.length() == 0;
      }

      OSSCredentialProvider provider;
      if (usePlainText) {
         provider = new OSSPlainTextAKSKCredentialProvider(ossModel.getAccessKeyId(), ossModel.getAccessKeySecret());
      } else {
         provider = new OSSStsTokenCredentialProvider(ossModel.getAccessKeyId(), ossModel.getAccessKeySecret(), ossModel.getSecurityToken());
      }

      ossModel.setOssClient(new OSSClient(OssFlutterPlugin.Companion.getAppContext(), ossModel.getEndPoint(), provider));
      this.ossMap.put(ossModel.getId(), ossModel);
      String channelName = "mix.galnetra.com/Oss/UploadEvents_" + ossModel.getId();
      EventChannel eventChannel = new EventChannel(messenger, channelName);
      eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
         @Override
         public void onListen(@Nullable Object o, @Nullable EventChannel.EventSink eventSink) {
            ossModel.setEventSink(eventSink);
         }

         @Override
         public void onCancel(@Nullable Object o) {
         }
      });
      return true;
   }

   @Override
   public void upload(@NotNull String id, @NotNull String ossFileName, @NotNull String filePath, @NotNull String fileId) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(ossFileName, "ossFileName");
      Intrinsics.checkNotNullParameter(filePath, "filePath");
      Intrinsics.checkNotNullParameter(fileId, "fileId");
      OssModel ossModel = this.ossMap.get(id);
      if (ossModel != null) {
         ossModel.setFileId(fileId);
         if (ossModel.getUploadPath() != null) {
            ossFileName = ossModel.getUploadPath() + ossFileName;
         }

         String recordDirectory = this.mContext.getFilesDir().getAbsolutePath() + "/oss_record/";
         File file = new File(recordDirectory);
         if (!file.exists()) {
            file.mkdirs();
         }

         ResumableUploadRequest ro;
         if (Build.VERSION.SDK_INT > 28) {
            Uri uri = this.getUriByPath(this.mContext, filePath);
            ro = new ResumableUploadRequest(ossModel.getBucketName(), ossFileName, uri, recordDirectory);
         } else {
            ro = new ResumableUploadRequest(ossModel.getBucketName(), ossFileName, filePath, recordDirectory);
         }

         ro.setDeleteUploadOnCancelling(false);
         ro.setProgressCallback((request, currentSize, totalSize) -> this.setProgress(currentSize, totalSize, ossModel));

         try {
            OSSClient client = ossModel.getOssClient();
            ossModel.setOssTask(client != null ? client.asyncResumableUpload(ro, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
               @Override
               public void onSuccess(@Nullable ResumableUploadRequest request, @Nullable ResumableUploadResult result) {
                  OssClientHandler.this.setUploadSuccess(ossModel);
               }

               @Override
               public void onFailure(@Nullable ResumableUploadRequest request, @Nullable ClientException e, @Nullable ServiceException serviceException) {
                  StringBuilder builder = new StringBuilder();
                  Boolean isCancelled = null;
                  String errorMsg = builder.append(e != null ? e.getMessage() : null).append("   ")
                        .append(serviceException != null ? serviceException.getMessage() : null).toString();
                  if (e != null) {
                     isCancelled = e.isCanceledException();
                  }

                  OssClientHandler.this.setUploadFail(ossModel, errorMsg, isCancelled == null ? false : isCancelled);
               }
            }) : null);
         } catch (Exception exception) {
            exception.printStackTrace();
            this.setUploadError(exception, ossModel);
         }
      }

   }

   @Override
   public void resume(@NotNull String id, @NotNull String ossFileName, @Nullable String filePath, @Nullable String fileId) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(ossFileName, "ossFileName");
      Intrinsics.checkNotNull(filePath);
      Intrinsics.checkNotNull(fileId);
      this.upload(id, ossFileName, filePath, fileId);
   }

   @Override
   public void resumeUpload(@NotNull String id, @NotNull String ossFileName, @NotNull String filePath, @NotNull String fileId) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(ossFileName, "ossFileName");
      Intrinsics.checkNotNullParameter(filePath, "filePath");
      Intrinsics.checkNotNullParameter(fileId, "fileId");
      OssModel ossModel = this.ossMap.get(id);
      if (ossModel != null) {
         ossModel.setFileId(fileId);
         if (ossModel.getUploadPath() != null) {
            ossFileName = ossModel.getUploadPath() + ossFileName;
         }

         PutObjectRequest put;
         if (Build.VERSION.SDK_INT > 28) {
            Uri uri = this.getUriByPath(this.mContext, filePath);
            put = new PutObjectRequest(ossModel.getBucketName(), ossFileName, uri);
         } else {
            put = new PutObjectRequest(ossModel.getBucketName(), ossFileName, filePath);
         }

         put.setProgressCallback((request, currentSize, totalSize) -> this.setProgress(currentSize, totalSize, ossModel));

         try {
            OSSClient client = ossModel.getOssClient();
            ossModel.setOssTask(client != null ? client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
               @Override
               public void onSuccess(@Nullable PutObjectRequest request, @Nullable PutObjectResult result) {
                  OssClientHandler.this.setUploadSuccess(ossModel);
               }

               @Override
               public void onFailure(@Nullable PutObjectRequest request, @Nullable ClientException e, @Nullable ServiceException serviceException) {
                  StringBuilder builder = new StringBuilder();
                  Boolean isCancelled = null;
                  String errorMsg = builder.append(e != null ? e.getMessage() : null).append("   ")
                        .append(serviceException != null ? serviceException.getMessage() : null).toString();
                  if (e != null) {
                     isCancelled = e.isCanceledException();
                  }

                  OssClientHandler.this.setUploadFail(ossModel, errorMsg, isCancelled == null ? false : isCancelled);
               }
            }) : null);
         } catch (Exception exception) {
            exception.printStackTrace();
            this.setUploadError(exception, ossModel);
         }
      }

   }

   @Override
   public void cancelWithFileId(@NotNull String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      OssModel ossModel = this.ossMap.get(id);
      if (ossModel != null) {
         OSSAsyncTask task = ossModel.getOssTask();
         if (task != null) {
            task.cancel();
         }
      }

   }

   @Override
   public void cancelAll() {
      for (Map.Entry<String, OssModel> entry : this.ossMap.entrySet()) {
         OSSAsyncTask task = entry.getValue().getOssTask();
         if (task != null) {
            task.cancel();
         }
      }

      this.ossMap.clear();
   }

   @Override
   public void pause(@NotNull String id, @NotNull String ossFileName) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(ossFileName, "ossFileName");
      OssModel ossModel = this.ossMap.get(id);
      if (ossModel != null) {
         OSSAsyncTask task = ossModel.getOssTask();
         if (task != null) {
            task.cancel();
         }
      }

   }

   @Override
   public void setUploadSuccess(@NotNull OssModel ossModel) {
      Intrinsics.checkNotNullParameter(ossModel, "ossModel");
      ClientHandlerInterface.super.setUploadSuccess(ossModel);
      this.ossMap.remove(ossModel.getId());
   }

   @Override
   public void setUploadError(@NotNull Exception e, @NotNull OssModel ossModel) {
      Intrinsics.checkNotNullParameter(e, "e");
      Intrinsics.checkNotNullParameter(ossModel, "ossModel");
      ClientHandlerInterface.super.setUploadError(e, ossModel);
      this.ossMap.remove(ossModel.getId());
   }

   @Override
   public void setUploadFail(@NotNull OssModel ossModel, @NotNull String errorMsg, boolean isCancelled) {
      Intrinsics.checkNotNullParameter(ossModel, "ossModel");
      Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
      ClientHandlerInterface.super.setUploadFail(ossModel, errorMsg, isCancelled);
      if (!isCancelled) {
         this.ossMap.remove(ossModel.getId());
      }

   }

   @Override
   public void setProgress(long uploadedSize, long totalSize, @NotNull OssModel ossModel) {
      ClientHandlerInterface.super.setProgress(uploadedSize, totalSize, ossModel);
   }

   @Override
   @NotNull
   public Uri getUriByPath(@NotNull Context context, @NotNull String filePath) {
      return ClientHandlerInterface.super.getUriByPath(context, filePath);
   }

   public static final class Companion {
      public Companion() {
      }

      @Nullable
      public final Context getApplicationContext() {
         return OssClientHandler.getApplicationContext();
      }

      public final void setApplicationContext(@Nullable Context context) {
         OssClientHandler.setApplicationContext(context);
      }

      @Nullable
      public final OssClientHandler with(@NotNull Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         this.setApplicationContext(context);
         if (OssClientHandler.getInstance() == null) {
            synchronized (OssClientHandler.class) {
               if (OssClientHandler.getInstance() == null) {
                  OssClientHandler.setInstance(new OssClientHandler(context));
               }
            }
         }

         return OssClientHandler.getInstance();
      }
   }
}
