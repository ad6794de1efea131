/*
 * Stands in for the phone itself around the app under Robolectric: registers the stand-ins of the
 * phone's providers (content://sms, mms, mms-sms, call_log, im, and the documents provider
 * behind the folder picker) and names the picker's folder.
 */
package phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;

public final class PhoneStubs {
    private PhoneStubs() {
    }

    /** Registers every stand-in; call it inside a Robolectric test (or the Launcher). */
    public static void install() {
        register(SmsProvider.class, provider("sms"));
        register(MmsProvider.class, provider("mms"));
        register(MmsSmsProvider.class, provider("mms-sms"));
        register(CallLogProvider.class, provider("call_log"));
        register(RcsProvider.class, provider("im"));
        ProviderInfo documents = provider(FolderProvider.AUTHORITY);
        documents.grantUriPermissions = true;
        documents.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FolderProvider folder =
                Robolectric.buildContentProvider(FolderProvider.class).create(documents).get();
        ContentProviderController.of(new FolderProvider.Front(folder))
                .create(provider(FolderProvider.AUTHORITY));
    }

    /** The tree Uri of the folder "Backups", what ACTION_OPEN_DOCUMENT_TREE hands back. */
    public static Uri folderTreeUri() {
        return DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, FolderProvider.FOLDER);
    }

    private static ProviderInfo provider(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        return info;
    }

    private static void register(Class<? extends ContentProvider> type, ProviderInfo info) {
        Robolectric.buildContentProvider(type).create(info);
    }
}
