package com.talbero.ecn4.datasource.api;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IService;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.memory.impl.YardModelLoader;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a protocol for datasource implementations for Ecn4.
 * 
 * @see com.talbero.ecn4.datasource.impl.CompositeDataSource
 */
public interface IDataSource extends IService {
	/**
	 * Nodes currently known to the datasource; never null, may be empty.
	 */
	@NotNull
	Collection<NetworkNode> getNetworkNodes();

	/**
	 * Wait until the datasource is initialized.
	 */
	void waitForDataSource();

	/**
	 * Populate the datasource with data.
	 */
	void populateDataSource();

	/**
	 * Populate a domain model with data from the datasource.
	 * 
	 * @param inDomainModelLoader
	 *            the loader to populate
	 */
	void populateDomainModel(@NotNull DomainModelLoader inDomainModelLoader);

	/**
	 * Populate a yard model with data from the datasource.
	 * 
	 * @param inYardModelLoader
	 *            the loader to populate
	 */
	void populateYardModel(@NotNull YardModelLoader inYardModelLoader);

	/**
	 * Add a object listeners to this datasource.
	 * 
	 * @param inListeners
	 *            the IDataSourceEventListener(s) to add
	 */
	void addObjectListener(@NotNull IDataSourceEventListener... inListeners);

	/**
	 * Add miscellaneous listeners to this datasource.
	 * <p/>
	 * Miscellaneous listeners are notified about events which are
	 * not strictly related to storing and retrieving XpsObject(s).
	 * 
	 * @param inListeners
	 *            the listeners to add.
	 */
	void addMiscListener(@NotNull IDataSourceEventListener... inListeners);

	/**
	 * Registers listeners for network node events, kept apart from object and miscellaneous
	 * listeners.
	 */
	void addNetworkNodeListener(@NotNull IDataSourceEventListener... inListeners);

	/**
	 * Remove the given listener.
	 * 
	 * @param inListener
	 *            the IDataSourceEventListener to remove
	 */
	void removeObjectListener(@NotNull IDataSourceEventListener inListener);

	/**
	 * Add an object to the datasource.
	 * 
	 * @param inBentoNode
	 *            the object to insert.
	 */
	void put(@NotNull BentoNode inBentoNode);

	/**
	 * Add an object to the datasource; listeners receive insert events.
	 */
	void insert(@NotNull XpsObject inXpsObject);

	/**
	 * Update an object in the datasource.
	 * 
	 * @param inXPSObject
	 *            the object to update
	 */
	void update(@NotNull XpsObject inXPSObject);

	/**
	 * Delete an object from the datasource.
	 * 
	 * @param inXPSObject
	 *            the object to delete
	 */
	void remove(@NotNull XpsObject inXPSObject);

	/**
	 * A null updater registers the node without an updater.
	 */
	void register(@NotNull NetworkNode inNetworkNode,
			@Nullable INetworkNodeUpdater inUpdater);

	/**
	 * Pushes the node's current state to the datasource.
	 */
	void update(@NotNull NetworkNode inNetworkNode);

}
