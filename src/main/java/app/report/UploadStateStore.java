/*
 * Holds one process-wide upload state, either uploading or finished, created lazily behind a
 * synchronized getInstance.
 */
package app.report;

public class UploadStateStore {
    public enum UploadState {
        UPLOADING, // 正在上传
        UPLOAD_FINISHED //  上传完成
    }

    private static UploadStateStore instance;

    /**
     * A new store reports finished until setState changes it; reads and writes of this field are
     * not synchronized.
     */
    private UploadState state = UploadState.UPLOAD_FINISHED;

    public static synchronized UploadStateStore getInstance(){
        if(instance == null){
            instance = new UploadStateStore();
        }
        return instance;
    }

    public UploadState getState(){
        return state;
    }

    public void setState(UploadState s){
        state = s;
    }
}
