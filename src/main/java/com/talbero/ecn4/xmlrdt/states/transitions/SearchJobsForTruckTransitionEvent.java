/*
 * Switches a CHE's job list to a search by truck. perform takes the context and message from the
 * state context and reads the CHE key and truck license from the message's CHE element. It saves
 * the current filter as the last job list filter, then stores the localized search-truck filter
 * name and the license as the new filter type and parameter in that CHE's state.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SearchJobsForTruckTransitionEvent extends AbstractStateTransitionEvent
{
  @Override
  public void perform( @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext ) throws XmlRdtStateTransitionException
  {
    if ( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug( String.format( "Performing Search Jobs for Truck transition action from [%s] to [%s]...", inFrom, inTo ) );
    }

    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute( StateRequestAttributeKey.CONTEXT );
    if ( context == null )
    {
      throw new IllegalArgumentException( "State context does not have a valid CONTEXT attribute" );
    }

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute( StateRequestAttributeKey.MESSAGE );
    if ( message == null )
    {
      throw new IllegalArgumentException( "State context does not have a valid MESSAGE attribute" );
    }

    // The CHE element supplies both the state key and the search value, so a message without it
    // cannot set a filter.
    XmlRdtChe xmlChe = message.getChe();
    if( xmlChe == null )
    {
      throw new IllegalArgumentException( "Message does not have a valid CHE attribute" );
    }

    // The license is stored as received, with no check on its value.
    CheNaturalKey cheNaturalKey = xmlChe.getCheId();
    String truckLicense = xmlChe.getTruckLicense();

    // Store existing last-job-list filter to state.
    XmlRdtHelper.setLastJobListFilter( cheNaturalKey, context );

    // Store current filter to state.
    XmlRdtHelper.setStateAttribute( cheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME,  ResourceBundleLoader.INSTANCE.getString( "joblistFilters", CheLocale.get(), "name.SearchTruck" ), context );
    // The filter name comes from the joblistFilters bundle in the CHE's locale. Both writes come
    // after the last-filter save, which has to run first so that it records the previous filter
    // and not this one.
    XmlRdtHelper.setStateAttribute( cheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_PARAMETER,  truckLicense, context );
  }

  private static final Logger LOGGER = Logger.getLogger( SearchJobsForTruckTransitionEvent.class );
}
