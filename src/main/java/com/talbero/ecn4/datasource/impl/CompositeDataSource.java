/*
 * Implements IDataSource by forwarding to one MuleDataSource built from the context. Lifecycle
 * calls, network-node access, object listeners and object writes are passed through.
 * addMiscListener, waitForDataSource, populateDataSource, the two populate-model methods and put
 * return without doing anything, so callers get no data or notifications from them through this
 * class.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.memory.impl.YardModelLoader;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Datasource implementation delegating to a MuleDataSource.
 */
public class CompositeDataSource extends AbstractService implements IDataSource {

	/**
	 * Created in the constructor and owned for the life of this object; initService and
	 * destroyService pass straight through to it.
	 */
	private final MuleDataSource _muleDataSource;

	public CompositeDataSource(@NotNull final IEcn4Context inContext) {
		_muleDataSource = new MuleDataSource(inContext);
	}

	@Override
	public void initService() {
		_muleDataSource.initService();
	}

	@Override
	@NotNull
	public Collection<NetworkNode> getNetworkNodes() {
		return _muleDataSource.getNetworkNodes();
	}

	@Override
	public void destroyService() {
		_muleDataSource.destroyService();
	}

	/**
	 * Listeners passed here are not kept or forwarded anywhere, so they receive no events.
	 */
	@Override
	public void addMiscListener(
			@NotNull final IDataSourceEventListener... inListeners) {

	}

	@Override
	public void addNetworkNodeListener(
			@NotNull final IDataSourceEventListener... inListeners) {
		_muleDataSource.addNetworkNodeListener(inListeners);
	}

	@Override
	public void removeObjectListener(@NotNull IDataSourceEventListener inListener) {
		_muleDataSource.removeObjectListener(inListener);
	}

	@Override
	public void addObjectListener(
			@NotNull final IDataSourceEventListener... inListeners) {
		_muleDataSource.addObjectListener(inListeners);
	}

	/**
	 * Returns at once; nothing here waits for the Mule side to be ready.
	 */
	@Override
	public void waitForDataSource() {
	}

	@Override
	public void populateDataSource() {
	}

	/**
	 * Leaves the loader untouched, so the model gets no data from this datasource.
	 */
	@Override
	public void populateYardModel(@NotNull final YardModelLoader inYardModelLoader) {

	}

	@Override
	public void populateDomainModel(@NotNull final DomainModelLoader inEcn4DomainModelLoader) {

	}

	/**
	 * The Bento node is ignored; only XpsObject writes reach the Mule datasource.
	 */
	@Override
	public void put(@NotNull final BentoNode inBentoNode) {

	}

	@Override
	public void insert(@NotNull final XpsObject inXpsObject) {
		_muleDataSource.insert(inXpsObject);
	}

	@Override
	public void update(@NotNull final XpsObject inXPSObject) {
		_muleDataSource.update(inXPSObject);
	}

	@Override
	public void remove(@NotNull final XpsObject inXPSObject) {
		_muleDataSource.remove(inXPSObject);
	}

	@Override
	public void register(@NotNull final NetworkNode inNetworkNode,
			@Nullable final INetworkNodeUpdater inUpdater) {
		_muleDataSource.register(inNetworkNode, inUpdater);
	}

	@Override
	public void update(@NotNull final NetworkNode inNetworkNode) {
		_muleDataSource.update(inNetworkNode);
	}

}
