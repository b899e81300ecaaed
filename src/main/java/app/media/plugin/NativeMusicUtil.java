/*
 * Lists audio files from the shared external media store as MusicInfo objects. getMusicList walks
 * every audio row and skips rows whose display name or file path is empty. It copies name, artist,
 * duration, path, size and timestamps into each object, then a second pass keeps only entries
 * longer than TimeConstants.getMillisPerSecond(). A null cursor yields null, while an exception
 * mid-scan yields the rows collected so far without the duration filter.
 */
package app.media.plugin;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galnetra.flutter_mgc_util.model.MusicInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeMusicUtil {

    @NotNull
    public static final Companion Companion = new Companion();
    public static final String TAG = NativeMusicUtil.class.getSimpleName();

    public static final class Companion {

        public final String getTAG() {
            return TAG;
        }

        @Nullable
        public final List<MusicInfo> getMusicList(@NotNull Context context) {
            List<MusicInfo> list = new ArrayList<>();
            // No selection is passed, so every audio row is read; IS_MUSIC is the sort-order
            // argument, not a filter.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Audio.Media.IS_MUSIC
            );
            try {
                if (cursor == null) {
                    return null;
                }
                while (cursor.moveToNext()) {
                    String mediaName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    // Null name, artist and path become empty strings; an empty name or path then
                    // drops the row below, while an empty artist is kept.
                    if (mediaName == null) {
                        mediaName = "";
                    }
                    String mediaArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    if (mediaArtist == null) {
                        mediaArtist = "";
                    }
                    long mediaDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String mediaPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    if (mediaPath == null) {
                        mediaPath = "";
                    }
                    // MediaStore stores these two timestamps in seconds since the epoch, unlike
                    // DURATION, which is in milliseconds.
                    long mediaDateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                    long mediaDateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                    if (TextUtils.isEmpty(mediaName) || TextUtils.isEmpty(mediaPath)) {
                        continue;
                    }
                    MusicInfo music = new MusicInfo();
                    music.setName(mediaName);
                    music.setAuthor(mediaArtist);
                    music.setDuration(mediaDuration);
                    music.setLocalPath(mediaPath);
                    music.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                    music.setDateAdded(mediaDateAdded);
                    music.setDateModified(mediaDateModified);
                    list.add(music);
                }
                // 只保留时长超过一秒的音乐
                List<MusicInfo> musicList = new ArrayList<>();
                for (MusicInfo music : list) {
                    // The comparison is strict: a 1000 ms track is dropped and a 1001 ms track
                    // kept.
                    if (music.getDuration() > TimeConstants.getMillisPerSecond()) {
                        musicList.add(music);
                    }
                }
                list = musicList;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor whether the scan finished or threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }
}
