/*
 * Loads the compiled yard and settings files into the yard model and storage index. The load
 * method checks its inputs first. The yard file is mandatory: without it the method logs an error
 * and throws. The settings file is optional: without it the method only logs a warning. The load
 * itself then runs inside a write action on the shared context. That action delegates to
 * StorageIndexPopulator.applyYardFile and logs how long the step took.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.StopWatch;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model loader that applies the compiled yard and settings files to the yard model and storage index.
 *
 */
public final class YardModelLoader {
	private static final Logger LOGGER = Logger.getLogger(YardModelLoader.class);

	private final IEcn4Context _context;

	public YardModelLoader(@NotNull final IEcn4Context inContext) {
		_context = inContext;
	}

	public void load(@Nullable final byte[] inCompiledYardFile, @Nullable final byte[] inCompiledSettingsFile) {
		// A missing yard file fails fast, before any write action is created, with an
		// IllegalStateException raised to the caller.
		if (inCompiledYardFile == null) {
			final String errorMessage = "SPARCS yard file is not present in the MISC cache.";
			LOGGER.error(errorMessage);
			throw new IllegalStateException(errorMessage);
		}

		// A missing settings file does not stop the load; the null is passed through unchanged to
		// applyYardFile.
		if (inCompiledSettingsFile == null) {
			final String errorMessage = "SPARCS settings file is not present in the MISC cache. " +
					"Logical block data might be missing.";
			LOGGER.warn(errorMessage);
		}

		// The anonymous action captures both arrays, which are final parameters, and runs
		// internalLoad as the body of a write action.
		final AbstractAction<Void> loadAction = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<Void> inResult) {
				internalLoad(inCompiledYardFile, inCompiledSettingsFile);
			}
		};

		final ActionResult<Void> actionResult = loadAction.execute();
		// Any exception recorded in the action result is raised here, so a failure inside the
		// write action reaches the caller of load.
		actionResult.throwExceptionIfExists();
	}

	private void internalLoad(@NotNull final byte[] inCompiledYardFile, @Nullable final byte[] inCompiledSettingsFile) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Load yard entry into yard model and create storage index...");
		}

		// The stopwatch times only the populator call, and its short summary is appended to the
		// completion log line.
		final StopWatch stopWatch = new StopWatch("YardModelLoader");
		stopWatch.start("load");

		final StorageIndexPopulator storageIndexPopulator = new StorageIndexPopulator(_context);
		storageIndexPopulator.applyYardFile(inCompiledYardFile, inCompiledSettingsFile);

		stopWatch.stop();
		// The guard skips building the concatenated message and summary when info logging is off.
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("...loaded yard entry into into yard model and created storage index, " + stopWatch.shortSummary());
		}
	}
}
