// Replacement for Mule 3.1.1's org.mule.config.pool.ThreadPoolFactory (mule-core jar), identical except that
// the SPI lookup uses java.util.ServiceLoader: the original calls javax.imageio.spi.ServiceRegistry.lookupProviders,
// which Java 9+ refuses for non-ImageIO classes ("... is not an ImageIO SPI class"). Must come before mule-core
// on the class path (the project's own classes do).
package org.mule.config.pool;

import java.util.Iterator;
import java.util.ServiceLoader;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.config.PreferredObjectSelector;
import org.mule.config.i18n.MessageFactory;

public abstract class ThreadPoolFactory implements MuleContextAware {

    protected MuleContext muleContext;

    public static ThreadPoolFactory newInstance() {
        Iterator<ThreadPoolFactory> providers = ServiceLoader.load(ThreadPoolFactory.class, ThreadPoolFactory.class.getClassLoader()).iterator();
        PreferredObjectSelector selector = new PreferredObjectSelector();
        ThreadPoolFactory factory = (ThreadPoolFactory) selector.select(providers);
        if (factory == null) {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Couldn't find config via SPI mechanism. Corrupted Mule core jar?"));
        }
        return factory;
    }

    public void setMuleContext(MuleContext inMuleContext) {
        muleContext = inMuleContext;
    }

    public abstract ThreadPoolExecutor createPool(String inName, ThreadingProfile inThreadingProfile);
}
