/*
 * Restores contacts from a vCard file on disk into the device's contacts provider, reporting a
 * running entry count as it goes. init must run first to set the context and path. importFile
 * checks that the file exists, then runInternal makes two passes. The first pass
 * (constructImportRequest) only counts entries and estimates type, charset and version. The second
 * pass (readOneVCard) parses again into an entry constructor, whose committer writes through the
 * ContentResolver and whose counting handler raises mCurrentCount and forwards it to the callback.
 * onEnd and onFailure both delete the source file.
 */
package com.letv.euitransfer.receive.imports;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntryCommitter;
import com.android.vcard.VCardEntryConstructor;
import com.android.vcard.VCardEntryCounter;
import com.android.vcard.VCardEntryHandler;
import com.android.vcard.VCardInterpreter;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.VCardSourceDetector;
import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardNotSupportedException;
import com.android.vcard.exception.VCardVersionException;
import com.letv.euitransfer.receive.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactImporter extends Importer {
	/**
	 * Running number of entries created by this instance, never reset, and sent as the progress
	 * message, so the third entry built gives "3".
	 */
	private int mCurrentCount = 0;
	private int mTotalCount = 0;
	private Context context;
	private File file;
	private String filePath;


	private final static String TAG = "ContactImporter";

	@Override
	public void init(Context context, String... datas) {
		this.context = context;
		// Only the first extra argument is used, as the path of the vCard file; an empty array
		// throws here.
		this.filePath = datas[0];
		this.file = new File(filePath);
		LogUtils.i(TAG, " ContactImporter-----init");
	}

	@Override
	public boolean importFile() {
		boolean ret = false;

		// A missing path or a directory yields false without any parsing; IO and vCard errors are
		// logged and also become false.
		if (file.exists() && file.isFile()) {
			try {
				ret = runInternal();
			} catch (IOException e) {
				LogUtils.w(TAG, e.getLocalizedMessage());
				ret = false;
			} catch (VCardException e) {
				LogUtils.w(TAG, e.getLocalizedMessage());
				ret = false;
			}
		}

		return ret;
	}


	/**
	 * Version codes carried in the import request; auto-detect makes runInternal try 2.1 and then
	 * 3.0.
	 */
	static final int VCARD_VERSION_AUTO_DETECT = 0;
	static final int VCARD_VERSION_V21 = 1;
	static final int VCARD_VERSION_V30 = 2;

	/**
	 * Pre-scans the file to count entries and estimate type and charset, using the 2.1 parser
	 * first. If that reports a version mismatch, it reopens the file and scans with the 3.0
	 * parser; a mismatch under both throws VCardException. A nested-vCard error keeps version 2.1
	 * and still uses the counter and detector filled so far.
	 */
	private VCardImportRequest constructImportRequest(
			final Uri uri) throws IOException, VCardException {
		InputStream is = null;
		int vcardVersion = VCARD_VERSION_V21;
		VCardEntryCounter counter = null;
		VCardSourceDetector detector = null;
		boolean shouldUseV30 = false;
		try {
			is = new FileInputStream(filePath);
			final VCardParser_V21 parser = new VCardParser_V21();
			try {
				counter = new VCardEntryCounter();
				detector = new VCardSourceDetector();
				parser.addInterpreter(counter);
				parser.addInterpreter(detector);
				parser.parse(is);
			} catch (final VCardVersionException e) {
				// Let's try to parse the file assuming it is VCard 3.0.
				try {
					// The first stream may be partly consumed, so it is closed and a fresh one is
					// opened for the 3.0 pass.
					is.close();
				} catch (final IOException e1) {
					// Do nothing
				}
				shouldUseV30 = true;
				is = new FileInputStream(filePath);
				final VCardParser vCardParser = new VCardParser_V30();
				try {
					counter = new VCardEntryCounter();
					detector = new VCardSourceDetector();
					vCardParser.addInterpreter(counter);
					vCardParser.addInterpreter(detector);
					vCardParser.parse(is);
				} catch (final VCardVersionException e2) {
					// We tried both versions
					throw new VCardException("vCard with unspported version.");
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (final IOException e) {
					}
				}
			}
			// Reached only when a pass finished; e.g. a file the 2.1 parser rejected by version
			// but the 3.0 parser accepted gives VCARD_VERSION_V30.
			vcardVersion = shouldUseV30 ? VCARD_VERSION_V30 : VCARD_VERSION_V21;
		} catch (final VCardNestedException e) {
			// Keeps the default version
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}
		// These read from whichever detector and counter belong to the last pass that ran.
		final int vcardType = detector.getEstimatedType();
		final String charset = detector.getEstimatedCharset();
		final int estimatedCount = counter.getCount();
		return new VCardImportRequest(null, null, uri, null,
				vcardType, charset, vcardVersion, estimatedCount);
	}

	/**
	 * Builds the request, then opens the file again by its Uri and parses it for real, returning
	 * whether any allowed version parsed it through.
	 */
	private boolean runInternal() throws IOException, VCardException {
		LogUtils.i(TAG, String.format("vCard import has started."));
		final ContentResolver resolver = this.context.getContentResolver();
		final VCardImportRequest request = constructImportRequest(Uri.fromFile(file));
		int currentVCardVersion = request.vcardVersion;
		int[] possibleVCardVersions;
		// An auto-detect request expands to both versions in the order 2.1 then 3.0; otherwise
		// only the detected version is tried.
		if (currentVCardVersion == VCARD_VERSION_AUTO_DETECT) {
			possibleVCardVersions = new int[] { VCARD_VERSION_V21, VCARD_VERSION_V30 };
		} else {
			possibleVCardVersions = new int[] { currentVCardVersion };
		}

		final Uri uri = request.uri;

		final Account account = request.account;
		final int estimatedVCardType = request.estimatedVCardType;
		final String estimatedCharset = request.estimatedCharset;
		final int entryCount = request.entryCount;

		mTotalCount += entryCount;

		// Entries are built with the type and charset estimated in the pre-scan and the request's
		// account; the committer added next stores each one through the resolver.
		final VCardEntryConstructor builder = new VCardEntryConstructor(
				estimatedVCardType, account, estimatedCharset);
			final VCardEntryCommitter committer = new VCardEntryCommitter(resolver);
			builder.addEntryHandler(committer);

			// A second handler on the same constructor counts entries as they are made, so
			// progress advances once per contact.
			VCardEntryHandler vCardEntryHandler = new VCardEntryHandler() {
				@Override
				public void onStart() {
					LogUtils.i(TAG, "vCardEntryHandler: on start");
				}

				@Override
				public void onEntryCreated(VCardEntry contactStruct) {
					mCurrentCount++;
					if (callBack != null) {
						callBack.onProgressUpdate("contact",String.valueOf(mCurrentCount));
					}


				}

				@Override
				public void onEnd() {
					LogUtils.i(TAG, "vCardEntryHandler: on end");
				}
			};
			builder.addEntryHandler(vCardEntryHandler);
		
		

		InputStream is = null;
		boolean successful = false;
		try {
			// A request without a Uri falls back to its in-memory bytes; if both are absent no
			// parse runs and false is returned.
			if (uri != null) {
				LogUtils.i(TAG, "start importing one vCard (Uri: " + uri + ")");
				is = resolver.openInputStream(uri);
			} else {
				final byte[] data = request.data;
				if (data != null) {
					LogUtils.i(TAG, "start importing one vCard (byte[])");
					is = new ByteArrayInputStream(data);
				}
			}

			if (is != null) {
				LogUtils.e(TAG,"readOneVcard");
				successful = readOneVCard(is, estimatedVCardType, estimatedCharset, builder,
							possibleVCardVersions);
			}

		} catch (IOException e) {
			successful = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return successful;

	}

	/**
	 * Success and failure both remove the received vCard file.
	 */
	@Override
	public void onEnd() {
		LogUtils.i(TAG, " vcf restore successful");
		File file = new File(filePath);
    	file.delete();
	}
	
	@Override
	public void onFailure() {
		LogUtils.i(TAG, " vcf restore fail");
		 File file = new File(filePath);
	     file.delete();
	}

	/**
	 * Parses the stream with each of the given vCard versions in turn
	 * ({@link VCardParser_V21} or {@link VCardParser_V30}) until one succeeds.
	 * The stream is closed after every attempt.
	 * 
	 * @return true when successful. false otherwise.
	 */
	private boolean readOneVCard(InputStream is, int vcardType,
                                 String charsetString, VCardInterpreter builder,
                                 int[] possibleVCardVersions) {
		boolean successful = false;

		final int length = possibleVCardVersions.length;
        LogUtils.e(TAG,"length:"+possibleVCardVersions.length);
		// Each attempt after the first clears the constructor, then builds a parser of that
		// version with the estimated type and parses into the builder. Any vCard or IO error is
		// logged and the next version is tried, and the loop stops at the first success.
		for (int i = 0; i < length; i++) {
			final int vcardVersion = possibleVCardVersions[i];
            LogUtils.e(TAG,"version:"+possibleVCardVersions[i]);
			try {
				if (i > 0 && (builder instanceof VCardEntryConstructor)) {
					// Let the objects clear their temporal data, if any.
					// clear() is not defined in VCardInterpreter, so we need to
					// check it beforehand.
					((VCardEntryConstructor) builder).clear();
				}

				final VCardParser vCardParser;

				synchronized (this) {
					if (vcardVersion == VCARD_VERSION_V30) {
						vCardParser = new VCardParser_V30(vcardType);
					} else {
						vCardParser = new VCardParser_V21(vcardType);
					}
				}
                LogUtils.e(TAG,"mvCardParser");

				vCardParser.parse(is, builder);
				
				successful = true;
			} catch (final IOException e) {
				LogUtils.e(TAG,"IOException was emitted: " + e.getMessage());
			} catch (final VCardNestedException e) {
                LogUtils.e(TAG,"Nested Exception is found.");
			} catch (final VCardNotSupportedException e) {
				LogUtils.e(TAG, e.toString());
			} catch (final VCardVersionException e2) {
				// A version mismatch is logged only when no further version remains.
				if (i == length - 1) {
                    LogUtils.e(TAG,"Appropriate version for this vCard is not found.");
				}
			} catch (final VCardException e) {
				LogUtils.e(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (final IOException e) {
					}
				}
			}

			if (successful) {
				break;
			}
		}

		return successful;
	}

}
