package com.letv.euitransfer.receive.imports;

import android.accounts.Account;
import android.net.Uri;

/**
 * What ContactImporter's pre-scan learned about one vCard source: where it is read from (uri, or
 * data when uri is null), the account to import into, and the estimated type, charset, vCard
 * version (ContactImporter.VCARD_VERSION_*) and entry count.
 */
public class VCardImportRequest {
    public final Account account;
    public final byte[] data;
    public final Uri uri;
    public final String displayName;
    public final int estimatedVCardType;
    public final String estimatedCharset;
    public final int vcardVersion;
    public final int entryCount;

    public VCardImportRequest(Account account, byte[] data, Uri uri, String displayName,
            int estimatedVCardType, String estimatedCharset, int vcardVersion, int entryCount) {
        this.account = account;
        this.data = data;
        this.uri = uri;
        this.displayName = displayName;
        this.estimatedVCardType = estimatedVCardType;
        this.estimatedCharset = estimatedCharset;
        this.vcardVersion = vcardVersion;
        this.entryCount = entryCount;
    }
}
