/*
 * Serves IDataSource for tests by reading local files. The domain model comes from the seed file
 * plus at most one object injected through mockInitialize. The yard model comes from the yard file
 * the context resolves. mockInitialize has to run before populateDomainModel for its object to be
 * loaded. Listener registration, writes, node registration and the lifecycle hooks do nothing, and
 * getNetworkNodes returns a new empty list on every call.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.memory.impl.YardModelLoader;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ECN4TestDataSource extends AbstractService implements IDataSource {
    /**
     * Null until mockInitialize sets it, and package-visible, so same-package tests can also read
     * or replace it directly.
     */
    XpsObject _object;

    public ECN4TestDataSource(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    protected void initService() {
    }

    @Override
    protected void destroyService() {
    }

    @NotNull
    @Override
    public Collection<NetworkNode> getNetworkNodes() {
        // A fresh list on each call, so callers may modify it without affecting later calls.
        return new ArrayList<NetworkNode>();
    }

    @Override
    public void waitForDataSource() {

    }


    @Override
    public void populateDataSource() {

    }

    @Override
    public void populateDomainModel(@NotNull DomainModelLoader inEcn4DomainModelLoader) {
        Collection<XpsObject> allXpsObjects = new ArrayList<XpsObject>();

        // When nothing was injected, only the seed file contributes objects.
        if (_object != null) {
            allXpsObjects.add(_object);
        }
        // The possibly empty collection goes to the shared seed-file loading routine together with
        // the loader and the context.
        Ecn4Util.loadDomainFromSeedFile(allXpsObjects, inEcn4DomainModelLoader, _context);
    }

    public void mockInitialize(@NotNull final XpsObject inObject) {
        // A later call replaces the earlier object, so only one injected object is ever held.
        _object = inObject;
    }


    @Override
    public void populateYardModel(@NotNull YardModelLoader inYardModelLoader) {
        File yardFile = Ecn4Util.getYardFile(_context);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Loading yard file %s", yardFile.toString()));
        }
        try {
            // The whole file is read into memory before the loader sees it.
            byte[] yardFileBytes = FileUtils.readFileToByteArray(yardFile);
            inYardModelLoader.load(yardFileBytes, null);
        } catch (IOException e) {
            // Wraps the checked IOException in an unchecked Ecn4RuntimeException, keeping its
            // message and cause, so a missing or unreadable yard file aborts the load.
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void addObjectListener(@NotNull IDataSourceEventListener... inListeners) {

    }

    @Override
    public void addMiscListener(@NotNull IDataSourceEventListener... inListeners) {

    }

    @Override
    public void addNetworkNodeListener(@NotNull IDataSourceEventListener... inListeners) {

    }

    @Override
    public void removeObjectListener(@NotNull IDataSourceEventListener inListener) {

    }

    @Override
    public void put(@NotNull BentoNode inBentoNode) {

    }

    @Override
    public void insert(@NotNull XpsObject inXpsObject) {
    }

    @Override
    public void update(@NotNull XpsObject inXpsObject) {
    }

    @Override
    public void remove(@NotNull XpsObject inXpsObject) {
    }

    @Override
    public void register(@NotNull NetworkNode inNetworkNode, @Nullable INetworkNodeUpdater inUpdater) {

    }

    @Override
    public void update(@NotNull NetworkNode inNetworkNode) {

    }

    private static final Logger LOGGER = Logger.getLogger(ECN4TestDataSource.class);
    private final IEcn4Context _context;
}
