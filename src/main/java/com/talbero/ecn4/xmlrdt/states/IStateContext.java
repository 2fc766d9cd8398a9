package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container for the contextual information used by states and {@link StateTransition} objects as a 
 * {@link StateMachine} traverses the messages defined by the XMLRDT protocol.
 *
 */
public interface IStateContext {
	
	/**
	 * Get the state identifier for the current position of the {@link StateMachine}. 
	 *
	 * @return {@linkplain StateId} for the node currently traversed by the state machine
	 */
	@NotNull
	public StateId getCurrentState();
	
	/**
	 * Get the full history of the {@link StateMachine} traversal (of states) that is represented by this 
	 * context.
	 *
	 * @return List<StateId> history of {@link StateId} objects encountered in this context
	 */
	@NotNull
	public List<StateId> getStateHistory();

	/**
	 * Gets the full history of the {@link StateMachine} traversal(of {@link StateTransition} objects) that is represented by this 
	 * context.
	 *
	 * @return List<StateTransition> history of {@link StateTransition} objects encountered in this context
	 */
	@NotNull
	public List<StateTransition> getStateTransitionHistory();
	
	/**
	 * Retrieve an attribute (or data element) that is managed by the context. Attributes are managed <br/>
	 * similar to a {@link Map} object - {@link Object} values are associated with a key - retrieved by<br/>
	 * its key, and may be expected to be of a particular type. To avoid (overcome) any unchecked<br/>
	 * casting problems, the generics on this method are applied to the function rather than the class<br/>
	 * as they typically would be.
	 * </p>
	 * For example, to obtain a {@link String} value that is stored in the context
	 * <code>
	 * String value = inContext.<String>getAttribute(StateAttributeKey.USER_NAME);
	 * </code>
	 * 
	 * @param inKey {@link StateAttributeKey} of the attribute to be retrieved
	 * @return T data associated with the supplied key, or {@code null} if no data stored
	 * @throws ClassCastException if the object returned by the key is not readable as the specified type
	 */
	@Nullable <T> T getAttribute(@NotNull final StateAttributeKey inKey);


	/**
	 * retrieve a defaulted attribute that is managed by the context. This method should be used when it is expected
	 * that the attribute being retrieved has either been populated already, or can be initialized with the provided
	 * default value. It is a convenience method that negates any issues of dealing with null values.
	 * 
	 * @param inKey {@link StateAttributeKey}
	 * @param inDefault object default to be assigned if none is currently stored
	 * @return T non-null
	 * @throws ClassCastException if the object returned by the key is not readable as the specified type
	 */
	@NotNull <T> T getAttribute(@NotNull final StateAttributeKey inKey, @NotNull T inDefault);
	

	/**
	 * Remove the attribute from the context whose key is supplied.
	 * 
	 * @param inKey {@link StateAttributeKey}
	 * @return T value of the attribute that was removed, or null if one did not exist
	 */
	@Nullable <T> T clearAttribute(@NotNull final StateAttributeKey inKey);
		      	
	
	/**
	 * Set an attribute that is managed by the context. The value associated with the provided {@link StateAttributeKey}
	 * is overwritten. Setting the value to {@code null} will remove the attribute from the context.
	 * 
	 * @param inKey {@link StateAttributeKey} non-null
	 * @param inValue object to be stored
	 * @throws ClassCastException if the key is already connected to a different value type
	 */
	void setAttribute(@NotNull final StateAttributeKey inKey, @Nullable final Object inValue);

	/**
	 * Retrieve an immutable map of all of the attributes currently managed by the context.
	 *
   * @return {@link Map}
   */
	@NotNull
	public Map<StateAttributeKey, Object> getAttributes();


	/**
	 * Set all of the attributes provided onto the context.
	 *
	 * @param inAttributes map of attributes keyed by {@link StateAttributeKey}
	 */
	public void setAttributes(@NotNull final Map<StateAttributeKey, Object> inAttributes);

	/**
	 * Remove and return all of the attributes currently set on the context.
	 *
	 * @return Map<StateAttributeKey, Object>
	 */
	Map<StateAttributeKey, Object> clearAttributes();

	/**
	 * Retrieve an attribute (or data element) that is managed by the context. Attributes are managed<br/>
	 * similar to a {@link Map} object - {@link Object} values are associated with a key - retrieved by<br/>
	 * its key, and may be expected to be of a particular type. To avoid (overcome) any unchecked<br/>
	 * casting problems, the generics on this method are applied to the function rather than the class<br/>
	 * as they typically would be.
	 * </p>
	 * For example, 
	 * <code>
	 * IEcn4Context value = inContext.<IEcn4Context>getRequestAttribute(StateRequestAttributeKey.CONTEXT);
	 * </code>
	 * 
	 * @param inKey {@link StateRequestAttributeKey} of the attribute to be retrieved
	 * @return T data associated with the supplied key, or {@code null} if no data stored
	 * @throws ClassCastException if the object returned by the key is not readable as the specified type
	 */
	@Nullable <T> T getRequestAttribute(@NotNull final StateRequestAttributeKey inKey);
	
	/**
	 * Set an attribute that is managed by the context. The value associated with the provided {@link StateRequestAttributeKey}
	 * is overwritten. Setting the value to {@code null} will remove the attribute from the context.
	 * 
	 * @param inKey {@link StateRequestAttributeKey} non-null
	 * @param inValue object to be stored
	 * @throws ClassCastException if the key is already connected to a different value type
	 */
	void setRequestAttribute(@NotNull final StateRequestAttributeKey inKey, @Nullable final Object inValue);

	/**
	 * Retrieve an immutable map of all of the request attributes currently managed by the context.
	 *
	 * @return {@link Map}
	 */
	@NotNull
	public Map<StateRequestAttributeKey, Object> getRequestAttributes();

	/**
	 * Set all of the requested attributes provided onto the context.
	 * 
	 * @param inRequestAttributes map of request attributes keyed by {@link StateRequestAttributeKey}
	 */
	public void setRequestAttributes(@NotNull final Map<StateRequestAttributeKey, Object> inRequestAttributes);

	/**
	 * Remove the request attribute from the context whose key is supplied.
	 *
	 * @param inKey {@link StateRequestAttributeKey} of the attribute to be cleared
	 * @return T data associated with the supplied key, or {@code null} if no data was stored
	 * @throws ClassCastException if the object returned by the key is not readable as the specified type
	 */
	@Nullable
	<T> T clearRequestAttribute(@NotNull StateRequestAttributeKey inKey);

	/**
	 * Remove and return all of the request attributes currently set on the context.
	 *
	 * @return Map<StateRequestAttributeKey, Object>
	 */
	Map<StateRequestAttributeKey, Object> clearRequestAttributes();



	/**
	 * Set this context to BLOCKED mode. The context can no longer process incoming messages,
	 * and future messages regarding this session will need to be dealt with by another context.
	 */
	void block();

	/**
	 * Unblocks a context so it can continue processing.
	 */
	void unblock();
	

    /**
     * True if the context is blocked
     *
     * @return boolean
     */
    boolean isBlocked();


    /**
     * Execute the onExit IStateExit for the supplied current and next states respectively.
     *
     * @return result returned from the onExit method
     */
	public boolean processExit(StateId inCurrent, StateId inNext) throws StateMachineException;
	
	/**
	 * Set an IStateExit on this context. The onExit method of this object will be called<br/>
	 * when traversing a {@link StateMachine}. In this regard it is analogous to the "process"<br/>
	 * method for the current state (that is, it is called when a state machine is "in" the current <br/>
	 * state as a new message is received). A context may maintain a single onExit (which is a model<br/>
	 * similar to a child state machine). A second call to this method will overwrite the previous onExit.
	 * 
	 * @param inOnExit {@link IStateExit} 
	 */
	public void setOnExit(IStateExit inOnExit);

}
