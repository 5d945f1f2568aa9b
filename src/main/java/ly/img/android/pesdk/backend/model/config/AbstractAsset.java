/*
 * Base of the assets identified by an id string, which is the first value each asset writes to and
 * reads from a Parcel.
 */
package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * An asset, known by its id.
 */
public abstract class AbstractAsset implements Parcelable {

    @NonNull
    private final String id;

    protected AbstractAsset(@NonNull String id) {
        this.id = id;
    }

    protected AbstractAsset(Parcel in) {
        this.id = in.readString();
    }

    @NonNull
    public String getId() {
        return id;
    }

    public abstract Class<? extends AbstractAsset> getConfigType();

    /**
     * Subclass fields must follow this write, since the Parcel constructor reads the id first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }
}
