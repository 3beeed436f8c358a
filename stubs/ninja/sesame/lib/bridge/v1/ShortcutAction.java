// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** One thing a Sesame shortcut can do ("open", "call", "sms", "email", ...), as an intent. */
public class ShortcutAction implements Parcelable {
    public String category;
    public String label;
    public Intent intent;

    public ShortcutAction(String category, String label, Intent intent) {
        this.category = category;
        this.label = label;
        this.intent = intent;
    }

    protected ShortcutAction(Parcel in) {
        category = in.readString();
        label = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(label);
        dest.writeParcelable(intent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShortcutAction> CREATOR = new Creator<ShortcutAction>() {
        @Override
        public ShortcutAction createFromParcel(Parcel in) {
            return new ShortcutAction(in);
        }

        @Override
        public ShortcutAction[] newArray(int size) {
            return new ShortcutAction[size];
        }
    };
}
