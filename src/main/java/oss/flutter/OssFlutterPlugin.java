/*
 * Connects a Flutter method channel to a storage client handler chosen by a store type. Attaching
 * to the engine makes this object the channel's call handler, and each call is routed by method
 * name to a helper. The helper reads the call's arguments and forwards them to the handler
 * returned by ClientHandlerInterface.Companion.getClientHandler. The init call sets storeType,
 * which every later lookup passes along, and builds an OssModel whose handler is initialized on a
 * new thread before the reply is posted through mHandler. The application context lives in a
 * static field, reachable through Companion, and is cleared on detach.
 */
package oss.flutter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Nullable;

import java.util.Objects;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * OssFlutterPlugin
 */
public final class OssFlutterPlugin implements FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    public MethodChannel mChannel;
    /**
     * Static, so it is shared by every instance and is read by the init worker through Companion.
     * It is null before attach and after detach, and then the requireNonNull checks in the helpers
     * throw NullPointerException.
     */
    public static Context appContext;
    public static final Companion Companion = new Companion();
    /**
     * Written only by init. Until init runs it is null, and that null is what the helpers pass to
     * getClientHandler.
     */
    public String storeType;

    public BinaryMessenger messenger;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the plugin, so
     * init's reply is delivered on that thread rather than on its worker thread.
     */
    public Handler mHandler = new Handler();

    public OssFlutterPlugin() {
    }

    public Handler getMHandler() {
        return mHandler;
    }

    public void setMHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        messenger = binding.getBinaryMessenger();
        // The channel name must match the one the Dart side opens, or no calls reach onMethodCall.
        mChannel = new MethodChannel(messenger, "mix.galnetra.com/Oss");
        if (mChannel != null) {
            mChannel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // After these are cleared, an init worker still running fails its requireNonNull checks on
        // context or messenger.
        appContext = null;
        messenger = null;
        if (mChannel != null) {
            mChannel.setMethodCallHandler(null);
        }
        mChannel = null;
    }

    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final Result result) {
        // Objects.equals keeps a null method name from throwing; such a call falls through to
        // notImplemented.
        if (Objects.equals(call.method, "init")) {
            init(call, result);
        } else if (Objects.equals(call.method, "uploadVideo")) {
            // The upload, cancel, pause and resume calls reply null as soon as they return, even
            // when they returned early. Only init replies asynchronously.
            upload(call, result, false);
            result.success(null);
        } else if (Objects.equals(call.method, "resumeableUpload")) {
            upload(call, result, true);
            result.success(null);
        } else if (Objects.equals(call.method, "cancelWithFileId")) {
            cancelWithFileId(call, result);
            result.success(null);
        } else if (Objects.equals(call.method, "cancelAll")) {
            cancelAll(call, result);
            result.success(null);
        } else if (Objects.equals(call.method, "pause")) {
            pause(call, result);
            result.success(null);
        } else if (Objects.equals(call.method, "resume")) {
            resume(call, result);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void init(MethodCall call, final Result result) {
        final OssModel uploadConfig = new OssModel();

        // call.argument yields null for a missing key, and these values go into the model
        // unchecked.
        uploadConfig.setId(call.argument("id"));
        final String accessKeyId = call.argument("accessKeyId");
        uploadConfig.setAccessKeyId(accessKeyId);
        final String accessKeySecret = call.argument("accessKeySecret");
        uploadConfig.setAccessKeySecret(accessKeySecret);
        uploadConfig.setBucketName(call.argument("bucketName"));
        uploadConfig.setEndPoint(call.argument("endPoint"));
        uploadConfig.setUploadPath(call.argument("uploadPath"));

        Boolean pathStyle = call.argument("pathStyle");
        // Missing boolean flags default to false instead of being unboxed, since unboxing null
        // would throw.
        uploadConfig.setPathStyle(pathStyle == null ? false : pathStyle.booleanValue());

        Boolean stsToken = call.argument("stsToken");
        uploadConfig.setStsToken(stsToken != null ? stsToken.booleanValue() : false);
        uploadConfig.setExpiration(call.argument("expiration"));
        uploadConfig.setSecurityToken(call.argument("securityToken"));
        uploadConfig.setProtocol(call.argument("protocol"));
        uploadConfig.setStorageClass(call.argument("storageClass"));
        // This write happens before the worker's start, so the worker sees the store type of this
        // call.
        storeType = call.argument("storeType");

        // init's handler lookup and initialization run off the calling thread, and result is
        // answered once, through the posted Runnable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = OssFlutterPlugin.Companion.getAppContext();
                Objects.requireNonNull(context);
                ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(context, OssFlutterPlugin.this.storeType);
                Boolean ret = null;
                // If no handler matches storeType, ret stays null and Dart receives null rather
                // than false.
                if (clientHandler != null) {
                    ret = clientHandler.init(uploadConfig, Objects.requireNonNull(OssFlutterPlugin.this.messenger));
                }
                final Boolean finalRet = ret;
                OssFlutterPlugin.this.getMHandler().post(() -> reply(finalRet));
            }

            private void reply(Boolean result1) {
                result.success(result1);
            }
        }).start();
    }

    private void pause(MethodCall call, Result result) {
        String id = call.argument("id");
        String ossFileName = call.argument("ossFileName");
        // A missing or empty id makes pause do nothing. A non-empty id with a missing ossFileName
        // throws, so the exception leaves onMethodCall before the null reply is sent.
        if (!TextUtils.isEmpty(id)) {
            Objects.requireNonNull(OssFlutterPlugin.appContext);
            ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(OssFlutterPlugin.appContext, this.storeType);
            if (clientHandler != null) {
                Objects.requireNonNull(id);
                Objects.requireNonNull(ossFileName);
                clientHandler.pause(id, ossFileName);
            }
        }
    }

    private void resume(MethodCall call, Result result) {
        String id = call.argument("id");
        // filePath and fileId are not checked here and may reach resumeUpload as null.
        String filePath = call.argument("filePath");
        String fileId = call.argument("fileId");
        String ossFileName = call.argument("ossFileName");
        if (!TextUtils.isEmpty(id)) {
            Objects.requireNonNull(OssFlutterPlugin.appContext);
            ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(OssFlutterPlugin.appContext, this.storeType);
            if (clientHandler != null) {
                Objects.requireNonNull(id);
                Objects.requireNonNull(ossFileName);
                clientHandler.resumeUpload(id, ossFileName, filePath, fileId);
            }
        }
    }

    public void upload(final MethodCall call, Result result, boolean isResumeUpload) {
        String id = call.argument("id");
        String filePath = call.argument("filePath");
        String fileId = call.argument("fileId");
        String ossFileName = call.argument("ossFileName");
        // A missing or empty id or filePath returns silently, and the caller still gets a null
        // success reply.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(filePath)) {
            return;
        }

        if (isResumeUpload) {
            Objects.requireNonNull(OssFlutterPlugin.appContext);
            ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(OssFlutterPlugin.appContext, storeType);
            if (clientHandler != null) {
                Objects.requireNonNull(id);
                Objects.requireNonNull(ossFileName);
                Objects.requireNonNull(filePath);
                // Both branches require fileId, so a call without it throws here even when id and
                // filePath are present.
                Objects.requireNonNull(fileId);
                clientHandler.upload(id, ossFileName, filePath, fileId);
            }
        } else {
            Objects.requireNonNull(OssFlutterPlugin.appContext);
            ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(OssFlutterPlugin.appContext, storeType);
            if (clientHandler != null) {
                Objects.requireNonNull(id);
                Objects.requireNonNull(ossFileName);
                Objects.requireNonNull(filePath);
                Objects.requireNonNull(fileId);
                clientHandler.resume(id, ossFileName, filePath, fileId);
            }
        }
    }

    private void cancelWithFileId(MethodCall call, Result result) {
        // Unlike pause, there is no emptiness check: a missing id throws at requireNonNull, while
        // an empty string is passed on to the handler.
        String id = call.argument("id");

        Objects.requireNonNull(OssFlutterPlugin.appContext);
        ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(OssFlutterPlugin.appContext, storeType);
        if (clientHandler != null) {
            Objects.requireNonNull(id);
            clientHandler.cancelWithFileId(id);
        }

    }

    private void cancelAll(MethodCall call, Result result) {
        Objects.requireNonNull(OssFlutterPlugin.appContext);
        ClientHandlerInterface clientHandler = ClientHandlerInterface.Companion.getClientHandler(OssFlutterPlugin.appContext, storeType);
        if (clientHandler != null) {
            // Takes no arguments and acts on whatever the handler selected by storeType is
            // tracking.
            clientHandler.cancelAll();
        }
    }

    /**
     * Holds the static accessors for appContext, reached through the single static Companion
     * instance.
     */
    public static final class Companion {
        public Companion() {
        }

        public @Nullable
        Context getAppContext() {
            return appContext;
        }

        public void setAppContext(@Nullable Context appContext) {
            // Writes the same static field that onAttachedToEngine sets, so it changes the context
            // seen by every instance and by any running init worker.
            OssFlutterPlugin.appContext = appContext;
        }
    }
}
