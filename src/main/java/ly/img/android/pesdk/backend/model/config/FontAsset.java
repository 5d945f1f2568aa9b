/*
 * Describes one font source and turns it into a Typeface: a path inside the app's assets, a local
 * File, or a Uri, where an asset Uri is reduced to its path at construction. getTypeface uses the
 * asset path first, then the file. A Uri that is not local is first copied to a File by
 * cacheExternalAsset, but on the UI thread that copy is only queued on a worker while the default
 * typeface is returned. The lock guards fontUri and fontFile in the local check, in caching and in
 * parceling.
 */
package ly.img.android.pesdk.backend.model.config;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.TypefaceLoader;
import ly.img.android.pesdk.utils.UriHelper;

public class FontAsset extends AbstractAsset {

    /**
     * Shared default entry with an empty assets path; its override skips all loading and always
     * returns the platform default typeface.
     */
    public static FontAsset SYSTEM_FONT = new FontAsset("DEFAULT", "") {
        @Override
        @NonNull
        public Typeface getTypeface() {
            return Typeface.DEFAULT;
        }
    };

    @Nullable
    private final String fontAssetsPath;
    @Nullable
    private Uri fontUri = null;
    @Nullable
    private File fontFile = null;
    private float xOffset = 0;
    private float fontScale = 1f;
    public static String currentPreviewText;

    protected boolean isDirty;
    /**
     * Reentrant, so cacheExternalAsset can call isLocalAsset while it already holds the lock.
     */
    private Lock lock = new ReentrantLock();


    public FontAsset(@NonNull String id, @NonNull String fontAssetsPath) {
        super(id);
        this.fontAssetsPath = fontAssetsPath;
    }

    public FontAsset(@NonNull String id, @NonNull File fontFile) {
        super(id);
        this.fontFile = fontFile;
        this.fontAssetsPath = null;
    }

    public FontAsset(@NonNull String id, @NonNull Uri fontUri) {
        super(id);
        // A null Uri also takes this branch and leaves all three sources null, so getTypeface
        // later falls back to the default typeface and logs an error.
        if (fontUri == null || !UriHelper.isAssetResource(fontUri)) {
            // Unknown scheme or just a file
            this.fontUri = fontUri;
            this.fontFile = null;
            this.fontAssetsPath = null;

        } else {
            // Uri is a real asset and can be loaded via path
            this.fontUri = null;
            this.fontFile = null;
            this.fontAssetsPath = UriHelper.getAssetResourcePath(fontUri);
        }
    }

    /**
     * Returns this so it can be chained after construction; the values are only stored, read by
     * the getters and parceled.
     */
    public FontAsset setMatrics(float xOffset, float fontScale) {
        this.xOffset = xOffset;
        this.fontScale = fontScale;
        return this;
    }

    public float getFontScale() {
        return fontScale;
    }

    public float getXOffset() {
        return xOffset;
    }

    public boolean isLocalAsset() {
        lock.lock();
        try {
            // Local means no Uri remains, because the source is an asset path or a file, or the
            // Uri is a file resource.
            return fontUri == null || UriHelper.isFileResource(fontUri);
        } finally {
            lock.unlock();
        }
    }

    /**
     * <p>
     * If the <code>FontAsset</code> was a by <code>Uri</code> loaded asset,
     * this method download/copy this asset as local asset
     * </p>
     * <p>
     * Please call this method in an worker Thread
     * </p>
     *
     * @return True if caching was successfully.
     */
    public boolean cacheExternalAsset() {
        lock.lock();
        try {
            // Nothing remote to fetch gives false without copying; otherwise the copied File
            // replaces the Uri, so later checks see a local asset.
            if (fontUri == null || isLocalAsset()) {
                return false;
            }
            fontFile = UriHelper.copyAsFile(fontUri);
            fontUri = null;
        } finally {
            lock.unlock();
        }
        return true;
    }


    @NonNull
    public Typeface getTypeface() {
        // Read before caching can clear the field; in the local branch it decides whether a file
        // Uri becomes fontFile.
        Uri fontUri = this.fontUri;
        if (!isLocalAsset()) {
            if (ThreadUtils.thisIsUiThread()) {
                Log.e("ImgLySdk", "Please call FontAsset cacheExternalAsset() before you use external asset in main thread.");

                // The task name is built from this instance's identity hash, so each asset gets
                // its own name.
                ThreadUtils.getWorker().addTask(new ThreadUtils.SequencedThreadRunnable("font_loader" + System.identityHashCode(this)) {
                    @Override
                    public void run() {
                        Log.e("ImgLySdk", "Preload FontAsset");
                        FontAsset.this.cacheExternalAsset();
                    }
                });

                // The caller gets the default typeface now; after the worker has copied the font,
                // a later call finds a local file.
                return Typeface.DEFAULT;
            } else {
                cacheExternalAsset();
            }
        } else {
            if (fontUri != null) {
                //noinspection ConstantConditions
                if ("file".equals(fontUri.getScheme())) {
                    String path = fontUri.getPath();
                    if (path != null) {
                        fontFile = new File(path);
                    }
                }
            }
        }
        Typeface result = null;

        // When both are set, the assets path wins over the file.
        if (fontAssetsPath != null) {
            result = TypefaceLoader.getTypeface(fontAssetsPath);
        } else if (fontFile != null) {
            result = TypefaceLoader.getTypeface(fontFile);
        }

        // A missing source or a failed load ends in the default typeface, so this method never
        // returns null.
        if (result == null) {
            result = Typeface.DEFAULT;
            Log.e("IMGLY", "Font loading error for asset with id: " + this.getId());
        }
        return result;
    }

    @Override
    public final Class<? extends AbstractAsset> getConfigType() {
        return FontAsset.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields follow the superclass data in a fixed order that the Parcel constructor reads
        // back in the same sequence; changing one side means changing the other.
        super.writeToParcel(dest, flags);
        dest.writeString(this.fontAssetsPath);
        lock.lock();
        try {
            dest.writeSerializable(this.fontFile);
            dest.writeParcelable(this.fontUri, flags);
        } finally {
            lock.unlock();
        }
        dest.writeByte(this.isDirty ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.xOffset);
        dest.writeFloat(this.fontScale);
    }

    protected FontAsset(Parcel in) {
        super(in);
        this.fontAssetsPath = in.readString();
        // A null File or Uri that was written comes back as null here.
        this.fontFile = (File) in.readSerializable();
        this.fontUri = in.readParcelable(Uri.class.getClassLoader());
        this.isDirty = in.readByte() != 0;
        this.xOffset = in.readFloat();
        this.fontScale = in.readFloat();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, as Parcelable requires.
     */
    public static final Parcelable.Creator<FontAsset> CREATOR = new Parcelable.Creator<FontAsset>() {
        @Override
        public FontAsset createFromParcel(Parcel source) {
            return new FontAsset(source);
        }

        @Override
        public FontAsset[] newArray(int size) {
            return new FontAsset[size];
        }
    };
}
