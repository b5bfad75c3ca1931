// Stand-in for androidx.startup's InitializationProvider: the manifest registers it, so the
// system creates it at launch, and it runs the profile installer's initializer.
package androidx.startup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.profileinstaller.ProfileInstallerInitializer;

public final class InitializationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        new ProfileInstallerInitializer().create(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // androidx throws IllegalStateException from query and the other data methods; this stub
        // returns null or 0.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
