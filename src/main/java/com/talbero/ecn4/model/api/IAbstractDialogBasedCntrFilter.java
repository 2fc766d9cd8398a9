/*
 * Declares getters for a saved container filter: its name and user group, a rectangle, category
 * and position sets, text and weight rows, care and include values, quotas, limits and last-run
 * results.
 */
package com.talbero.ecn4.model.api;

import java.util.Collection;
import java.util.Date;

public interface IAbstractDialogBasedCntrFilter extends IDomainObject
{
    String getName();

    Long getUserGroup();

    Long getRectLeft();

    Long getRectTop();

    Long getRectRight();

    Long getRectBottom();

    Integer getCategorySet1();

    Integer getCategorySet2();

    Integer getCategorySet3();

    Integer getCategorySet4();

    Integer getCategorySet5();

    Integer getCategorySet6();

    Integer getCategorySet7();

    Integer getCategorySet8();

    /**
     * RealPosSet and SeqPosSet are Byte, the narrowest types in this interface.
     */
    Byte getRealPosSet();

    Byte getSeqPosSet();

    /**
     * Text fields and weight entries are untyped Object[] rows with no fixed layout here.
     */
    Collection<Object[]> getTextFields();

    /**
     * Care and include values are Integer, split across two getter pairs; unbox them only after a
     * null check.
     */
    Integer getCareBooleans();

    Integer getInclBooleans();

    Boolean getOnly40();

    Collection<Object[]> getWtArray();

    Long getFullWarn();

    Long getTierLimit();

    Long getSortCriteria();

    Boolean getDirect();

    Boolean getIgnoreWeightGroups();

    Boolean getSuper();

    Long getVersion();

    Long getWheeledEmpty();

    Long getQuota();

    Integer getCareBooleans2();

    Integer getInclBooleans2();

    Long getQuotaPriority();

    Long getWQ();

    Boolean getIsActive();

    Long getLimitNumberPlanned();

    Long getNumOfPlansGenerated();

    String getChassisType();

    Long getPriority();

    Boolean getLastRunHadErrors();

    Date getLastRunTime();

    String getTurnOverTime();

    Boolean getIsTwinUp();

    Long getEmtTimeHorizonMin();
}
