/*
 * Persists Mule queue events that carry OCR event messages, one file each under
 * '<store>/<queue>/', named '<transaction id>-<message class>' with a numeric suffix for repeats,
 * and returns that name as the object id. load reads a file back by id, remove leaves files in
 * place, and removeAll deletes every file of one transaction at once. restoreFiles rebuilds the
 * queue holders from the directory tree. It visits files with other types first, then CODA, then
 * CODX, ordered by modification time within each type.
 */
package com.talbero.ecn4.ocr.server.aps.persistence;

import com.google.common.collect.Ordering;
import com.talbero.ecn4.beans.CODA;
import com.talbero.ecn4.beans.CODX;
import com.talbero.ecn4.beans.OCREventMessage;
import com.talbero.ecn4.esb.mule.persistence.IQueuePersistenceStrategy;
import com.talbero.ecn4.esb.mule.persistence.PersistenceUtils;
import com.talbero.ecn4.esb.mule.persistence.QueuePersistenceStrategyDelegate;
import com.talbero.ecn4.util.MultiComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleEvent;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.wire.WireFormat;
import org.mule.util.FileUtils;
import org.mule.util.file.DeleteException;
import org.mule.util.queue.QueuePersistenceStrategy;

public final class AggregatorFilePersistenceStrategy
		implements IQueuePersistenceStrategy {

	/**
	 * Caps the files per name at the unnumbered file plus suffixes 1 to 24, 25 in all; a 26th
	 * store with the same transaction and type throws IllegalStateException.
	 */
	private static final int MAX_FILE_COUNT = 25;

	@Override
	@NotNull
	public Object store(@NotNull final File inFileStore, @NotNull final String inQueue, @NotNull final Object inObject,
	                    @NotNull final WireFormat inSerializer, @NotNull final MuleContext inMuleContext)
			throws IOException {
		/*
		    The stored object must be a MuleEvent carrying an 'OCREventMessage' payload.
		 */
		if (!(inObject instanceof DefaultMuleEvent)) {
			// Only a DefaultMuleEvent with a non-null message whose payload is an OCREventMessage
			// is accepted; anything else fails with IllegalArgumentException before any file is
			// created.
			throw new IllegalArgumentException(String.format("Unexpected Error: received object >%s< is not a 'MuleEvent'", inObject));
		}

		final DefaultMuleEvent muleEvent = (DefaultMuleEvent)inObject;

		final MuleMessage message = muleEvent.getMessage();
		if (message == null) {
			throw new IllegalArgumentException(String.format("Unexpected Error: MuleEvent >%s< does not contain a message", inObject));
		}

		final Object payloadObject = message.getPayload();
		if (!(payloadObject instanceof OCREventMessage)) {
			throw new IllegalArgumentException(String.format("Unexpected Error: payload >%s< is not an 'OCREventMessage'",
			                                                 payloadObject));
		}

		final OCREventMessage payload = (OCREventMessage)payloadObject;

		/*
		    File is stored with the following file name pattern:  '<transaction id>-<message type>' so that messages of
		    different types (ex. CODA and CODX) with the same transaction id are kept apart.
		 */
		final String transactionId = payload.getTranid();
		// The class simple name becomes the type part of the name, so transaction T1 with a CODA
		// payload gives 'T1-CODA'; the comparators read this part back from file names, and
		// removeAll matches on 'T1-*'.
		final String payloadType = payload.getClass().getSimpleName();
		final String fileName = String.format("%s%s%s", transactionId, MESSAGE_TYPE_SEPERATOR, payloadType);

		final File uniqueFile = uniqueFile(inQueue, inFileStore, fileName);

		final OutputStream out = new FileOutputStream(uniqueFile);
		try {
			// The whole event is serialized, not just the payload, using the context's default
			// encoding; a MuleException is rethrown as an IOException with it as the cause, and
			// the stream is closed either way.
			inSerializer.write(out, inObject, inMuleContext.getConfiguration().getDefaultEncoding());
		} catch (MuleException e) {
			final IOException iox = new IOException();
			iox.initCause(e);
			throw iox;
		} finally {
			out.close();
		}

		/*
		    Strip the '.msg' extension; the remaining name identifies the message.
		 */
		final String uniqueFileName = uniqueFile.getName();
		// The id is the file name without '.msg', so 'T1-CODA.msg' gives 'T1-CODA' and the second
		// copy 'T1-CODA.1.msg' gives 'T1-CODA.1'; load appends '.msg' again to find the file.
		final int idIndex = uniqueFileName.lastIndexOf(".msg");
		final String id = uniqueFileName.substring(0, idIndex);
		return id;
	}

	@NotNull
	private File uniqueFile(@NotNull final String inQueue, @NotNull final File inFileStore, @NotNull final String inFileName)
			throws IOException {
		// Builds '<queue>/<name>.msg' relative to the store; the containment check runs before the
		// parent directory is created, so a name resolving outside the queue directory creates
		// nothing.
		final String filename = String.format("%s%s%s%s", inQueue, File.separator, inFileName, ".msg");

		final File file = FileUtils.newFile(inFileStore, filename);
		checkWithinDirectory(FileUtils.newFile(inFileStore, inQueue), file);
		if (!file.getParentFile().exists()) {
			PersistenceUtils.createStoreDirectory(file.getParentFile());
		}

		// If the plain name is taken, the numbered variants are probed in the order 1, 2, ... and
		// the first missing name is returned.
		boolean exists = file.exists();
		if (!exists) {
			return file;
		}

		/*
		    Assumes a file max of 25 (the original plus numbered variants).
		 */
		for (int fileCount = 1; fileCount < MAX_FILE_COUNT; ++fileCount) {
			final String incrementedFileName = String.format("%s%s%s.%s%s", inQueue, File.separator, inFileName, fileCount, ".msg");

			final File incrementedFile = FileUtils.newFile(inFileStore, incrementedFileName);
			if (!incrementedFile.exists()) {
				return incrementedFile;
			}
		}

		throw new IllegalStateException(String.format("Unexpected Error: reached the max file count >%s< trying to create file >%s<",
		                                              MAX_FILE_COUNT, inFileName));
	}

	private static void checkWithinDirectory(@NotNull final File inDirectory, @NotNull final File inFile)
			throws IOException {
		// The separator is appended so that a sibling such as 'ocr2' is not accepted as inside
		// 'ocr'; canonical paths resolve '..' segments, so a transaction id of '../x' lands
		// outside the queue directory and throws IllegalArgumentException.
		final String directoryPath = inDirectory.getCanonicalPath() + File.separator;
		if (!inFile.getCanonicalPath().startsWith(directoryPath)) {
			throw new IllegalArgumentException(String.format("Unexpected Error: file >%s< is not located in queue directory >%s<",
			                                                 inFile.getPath(), inDirectory.getPath()));
		}
	}

	@Override
	@NotNull
	public Object load(@NotNull final File inFileStore, @NotNull final String inQueue, @NotNull final Object inObjectId,
	                   @NotNull final WireFormat inSerializer)
			throws IOException {
		// The id must be one returned by store or restoreFiles, without extension; a missing file
		// surfaces as a FileNotFoundException from the stream constructor.
		final String fileName = inQueue + File.separator + inObjectId + ".msg";
		final File file = FileUtils.newFile(inFileStore, fileName);

		final InputStream in = new FileInputStream(file);
		try {
			final Object object = inSerializer.read(in);
			return object;
		} catch (MuleException e) {
			final IOException iox = new IOException(e.getDetailedMessage());
			iox.initCause(e);
			throw iox;
		} finally {
			in.close();
		}
	}

	/*
	    Files are not removed here; all files of a transaction are removed together by removeAll().
	 */
	@Override
	public void remove(@NotNull final File inFileStore, @NotNull final String inQueue, @NotNull final Object inObjectId) {
		if (LOGGER.isDebugEnabled()) {
			final String file = String.format("%s%s%s%s%s", inFileStore, File.separator, inQueue, File.separator, inObjectId);
			LOGGER.debug(String.format("...file >%s< not removed, it will be removed once processed", file));
		}
	}

	@Override
	public void removeAll(@NotNull final File inFileStore, @NotNull final String inQueue, @NotNull final Object inObjectId)
			throws IOException {
		// The object id here must be a bare transaction id String, not a file id from store. 'T1'
		// becomes the pattern 'T1-*', and because the separator is included, files of 'T10' do not
		// start with 'T1-'.
		final String transactionId = (String)inObjectId;
		final String transactionIdWildcard = String.format("%s%s*", transactionId, MESSAGE_TYPE_SEPERATOR);

		final Collection<File> files = PersistenceUtils.allMatchingFiles(FileUtils.newFile(inFileStore, inQueue), transactionIdWildcard);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Removing aggregated files...");
		}

		for (final File file : files) {
			if (file.exists()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...attempting to remove file >%s<...", file.getAbsolutePath()));
				}

				// A failed delete throws DeleteException at once and leaves the transaction's
				// remaining files in place; a file that is already missing is only logged.
				if (!file.delete()) {
					throw new DeleteException(file);
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("...successfully removed file");
				}
			} else {
				LOGGER.error(String.format("Unexpected Error: trying to remove file >%s< that does not exist", file.getAbsolutePath()));
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Successfully removed aggregated files");
		}
	}

	@Override
	public void restoreFiles(@NotNull final File inFileStore, @NotNull final File inQueue, @NotNull final List<QueuePersistenceStrategy.Holder> inMsgs)
			throws IOException, ClassNotFoundException {
		// listFiles returns null when inQueue is not a readable directory, which ends this branch
		// of the walk with nothing added.
		final File[] files = inQueue.listFiles();
		if (files == null) {
			return;
		}

		final List<File> sortedFiles = sortFiles(files);

		// Subdirectories recurse with the same store and list, so holders from nested directories
		// are appended in the order they are visited.
		for (final File file : sortedFiles) {
			if (file.isDirectory()) {
				restoreFiles(inFileStore, file, inMsgs);
			} else {
				if (file.getName().endsWith(".msg")) {
					String id = file.getCanonicalPath();
					// The path below the store, minus '.msg', has the queue as its first component
					// and the id as the rest: store /s with file /s/ocr/T1-CODA.msg gives queue
					// 'ocr' and id 'T1-CODA', the same id that store returned.
					id = id.substring(inFileStore.getCanonicalPath().length() + 1, id.length() - ".msg".length());
					final String queue = id.substring(0, id.indexOf(File.separator));
					id = id.substring(queue.length() + 1);
					inMsgs.add(new QueuePersistenceStrategyDelegate.HolderImpl(queue, id));
				}
			}
		}
	}

	private List<File> sortFiles(@NotNull final File[] inFiles) {
		// Type order dominates and modification time only breaks ties, so every CODX file is
		// restored after every other file, even an older one.
		final Ordering<File> fileOrdering = Ordering.from(new MultiComparator<File>(Arrays.asList(COMPARE_BY_FILE_MESSAGE_TYPE,
		                                                                                          COMPARE_BY_FILE_TIME)));

		final List<File> sortedFiles = fileOrdering.sortedCopy(Arrays.asList(inFiles));
		return sortedFiles;
	}

	private static boolean isCODAFile(@NotNull final File inFile) {
		final String fileName = inFile.getName();
		return fileName.contains(CODA_MESSAGE);
	}

	private static boolean isCODXFile(@NotNull final File inFile) {
		final String fileName = inFile.getName();
		return fileName.contains(CODX_MESSAGE);
	}

	/**
	 * The times are boxed to Long to use compareTo, so older files sort first.
	 */
	private static final Comparator<File> COMPARE_BY_FILE_TIME = new Comparator<File>() {

		@Override
		public int compare(@NotNull final File inFileOne, @NotNull final File inFileTwo) {
			final Long fileOneModifiedTime = inFileOne.lastModified();
			final Long fileTwoModifiedTime = inFileTwo.lastModified();
			return fileOneModifiedTime.compareTo(fileTwoModifiedTime);
		}
	};

	/**
	 * Ranks other files below CODA files and CODA files below CODX files, judged by whether the
	 * class simple name appears anywhere in the file name.
	 */
	private static final Comparator<File> COMPARE_BY_FILE_MESSAGE_TYPE = new Comparator<File>() {

		@Override
		public int compare(@NotNull final File inFileA, @NotNull final File inFileB) {
			final boolean isFileACodx = isCODXFile(inFileA);
			final boolean isFileBCodx = isCODXFile(inFileB);

			if (isFileACodx) {
				if (isFileBCodx) {
					// Both files are CODX -> the same
					return 0;
				} else {
					// File A is CODX and B is not -> greater
					return 1;
				}
			} else {
				if (isFileBCodx) {
					// File B is CODX but not A -> less
					return -1;
				} else {
					/*
					    Check to see if any of the files are greater than the other....
					 */
					final boolean isFileACoda = isCODAFile(inFileA);
					final boolean isFileBCoda = isCODAFile(inFileB);

					if (isFileACoda) {
						if (isFileBCoda) {
							// Both files are CODA -> the same
							return 0;
						} else {
							// Only A is CODA -> greater
							return 1;
						}
					} else {
						if (isFileBCoda) {
							// Only B is CODA -> less
							return -1;
						} else {
							// None of the files is CODA or CODX
							return 0;
						}
					}
				}
			}
		}
	};

	/**
	 * These simple names match the type part that store writes, so renaming the classes changes
	 * which files sort as CODA or CODX.
	 */
	private static final String CODA_MESSAGE = CODA.class.getSimpleName();
	private static final String CODX_MESSAGE = CODX.class.getSimpleName();

	/**
	 * Separates transaction id from type; store writes it and removeAll builds its pattern from
	 * it, so the two must agree.
	 */
	private static final String MESSAGE_TYPE_SEPERATOR = "-";

	private static final Logger LOGGER = Logger.getLogger(AggregatorFilePersistenceStrategy.class);
}
