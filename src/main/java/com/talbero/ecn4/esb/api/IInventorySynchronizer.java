package com.talbero.ecn4.esb.api;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IService;
import com.talbero.ecn4.esb.impl.AscContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Synchronizes the ANT inventory with ECN4.
 *
 */
public interface IInventorySynchronizer extends IService {

    /**
     * Synchronizes the ANT location with the ECN4 om, taking care of any discrepancies at the same time.
     */
    void synchronize() throws Ecn4Exception;

    /**
     * Returns the container found at the given position.
     *
     * @param inPosition the position
     * @return the container found or <code>null</code> if empty.
     */
    @Nullable
    AscContainer getContainerAtPosition(@NotNull String inPosition) throws Ecn4Exception;

    /**
     * Sets the container found at the given position.
     *
     * @param inContainer the container to set at the given position.
     * @param inPosition the position.
     */
    void setContainerAtPosition(@NotNull AscContainer inContainer, @NotNull String inPosition) throws Ecn4Exception;
    
    /**
     * Tries to ping the ASC service.
     */
    void ping() throws Ecn4Exception;

	/**
	 * Returns a description of the ASC service, or null when none is available.
	 */
	@Nullable
	String getDescription() throws Ecn4Exception;
}
