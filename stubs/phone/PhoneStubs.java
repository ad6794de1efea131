/*
 * Stands in for the phone itself around the app under Robolectric: registers the stand-ins of the
 * phone's providers (content://sms, mms, mms-sms, call_log, im, and the documents provider
 * behind the folder picker, and the phone's SMS service that SmsManager asks to split a text)
 * and names the picker's folder.
 */
package phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.DocumentsContract;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowServiceManager;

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
        // SmsManager asks this service before it splits a long text; the sends themselves are
        // recorded by Robolectric's SmsManager.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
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
