/*
 * Acts as a mutable holder for one upload: connection settings such as endpoint, bucket, keys and
 * STS token, plus runtime handles such as a client, a task, an event sink and a transfer id. A
 * caller fills the instance, passes it along, and reads the values back later. No method checks,
 * converts or derives anything. Each setter stores its argument exactly as given, null included,
 * and each getter returns the last value stored or the field's default. Nothing here links the OSS
 * handles to the S3 handles or makes sure only one pair is set.
 */
package oss.flutter;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import io.flutter.plugin.common.EventChannel;

/**
 * Connection settings plus per-upload state, with fields for both the Alibaba Cloud OSS SDK and
 * the AWS S3 SDK. This class never builds a client or task itself, so those stay null until
 * something sets them. The public fields and the accessors reach the same values.
 */
public class OssModel {
    /**
     * Used as a pair with ossTask. The S3 side uses s3Client, transferUtility and transferId
     * instead, and an instance can hold both sets at the same time.
     */
    public OSSClient ossClient;
    public OSSAsyncTask ossTask;
    /**
     * Starts at 0. Nothing in this class limits its range.
     */
    public int progress;
    public String fileId;
    public String id;
    /**
     * Stays null until it is assigned. The code that sends progress or results to Dart needs it
     * set before the upload starts reporting.
     */
    public EventChannel.EventSink eventSink;
    public TransferUtility transferUtility;
    public String ossFileName;
    /**
     * This is a primitive int, so it reads 0 until it is set. No separate marker tells an unset id
     * apart from an id of 0.
     */
    public int transferId;

    public boolean isPathStyle() {
        return pathStyle;
    }

    public void setPathStyle(boolean pathStyle) {
        this.pathStyle = pathStyle;
    }

    public boolean isStsToken() {
        return stsToken;
    }

    public void setStsToken(boolean stsToken) {
        this.stsToken = stsToken;
    }

    /**
     * Primitives default to false, and init also maps a missing flag to false.
     */
    public boolean pathStyle;
    public boolean stsToken;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public AmazonS3Client getS3Client() {
        return s3Client;
    }

    public void setS3Client(AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }

    public AmazonS3Client s3Client;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String endPoint;
    /**
     * The credentials are kept as plain strings for the life of the instance. Nothing here masks
     * them or clears them.
     */
    public String accessKeyId;
    public String accessKeySecret;

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String bucketName;
    public String uploadPath;
    /**
     * token and securityToken are separate fields. init in OssFlutterPlugin fills only
     * securityToken, so token stays null unless set elsewhere.
     */
    public String token;
    public String expiration;
    public String securityToken;
    /**
     * Neither protocol nor storageClass is checked against any set of allowed values. A value that
     * was never set reads as null.
     */
    public String protocol;
    public String storageClass;

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOssClient(OSSClient ossClient) {
        this.ossClient = ossClient;
    }

    public OSSClient getOssClient() {
        return ossClient;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public void setOssTask(OSSAsyncTask ossTask) {
        this.ossTask = ossTask;
    }

    public OSSAsyncTask getOssTask() {
        return ossTask;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stores any int unchecked, so a value above 100 or below 0 is kept as given.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public TransferUtility getTransferUtility() {
        return transferUtility;
    }

    public void setTransferUtility(TransferUtility transferUtility) {
        this.transferUtility = transferUtility;
    }

    public String getOssFileName() {
        return ossFileName;
    }

    public void setOssFileName(String ossFileName) {
        this.ossFileName = ossFileName;
    }

    public int getTransferId() {
        return transferId;
    }

    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }
}
