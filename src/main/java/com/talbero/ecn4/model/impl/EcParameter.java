package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**************************************************************************
 * <p>
 * EcParameter contains Sparcs Parameter VOs.
 * </p>
 */
public enum EcParameter {

    /**
     * Literals must stay unique, because fromSparcsLiteral returns the first constant in
     * declaration order whose literal matches.
     */
    CHE_F1_D("CHEF1D"),
    CHE_OUT("CHEOUT"),
    CHE_RFP("CHERFP"),
    PRIME_2("PRIME2"),
    STR_LST("STRLST"),
    STR_LSR("STRLSR"),
    GEN_SLQ("GENSLQ"),
    GEN_SWT("GENSWT"),
    CHE_JQA("CHEJQA"),

    VS_LOAD("VSLOAD"),
    RL_LOAD("RLLOAD"),
    STR_TLD("STRTLD"),
    DSP_AQU("DSPAQU"),

    GEN_CHS("GENCHS"),
    RTZ_NZR("RTZNZR"),
    RTZ_FZR("RTZFZR"),
    STR_DBR("STRDBR"),

    RL_PINS("RLPINS"),
    RL_PNTZ("RLPNTZ"),

    RL_CONES("RLCONS"),
    RL_CNTZLOD("RLCTZL"),
    RL_CNTZDCH("RLCTZD"),
    PDS_TRT("PDSTRT"),

    QRE_SEQ("QRESEQ"),
    DYN_OVR("DYNOVR"),
    ASC_DRT("ASCDRT"),
    TRK_SSQ("TRKSSQ"),

    DVS_LLD("DVSLLD"),
    BUF_DLD("BUFDLD"),
    TRK_RFR("TRKRFR")

    ;

    /**
     * The short literal value from the Sparcs procedures module which corresponds to this constant.
     */
    @NotNull
    private final String _literal;


    /**
     * Create a new algorithm parameter with the given literal value.
     *
     * @param inInLiteral  the short literal value from the Sparcs procedures module
     */
    EcParameter(@NotNull String inInLiteral) {
        _literal = inInLiteral;
    }


    /**
     * Returns the literal parameter name, e.g. "CHEOUT".
     *
     * @return <code>string</code>    the literal parameter name.
     */
    @NotNull
    public String getLiteral() {
        return _literal;
    }


    boolean isEquals(@NotNull String inLiteral) {
        return _literal.equals(inLiteral);
    }


    /**
     * Returns the EcParameter constant, given the SPARCS literal value, such as "CHEOUT".
     *
     * @param inName the SPARCS literal value of the EcParameter constant
     *
     * @return returns the corresponding EcParameter instance, or null if there is no corresponding value.
     */
    @Nullable
    public static EcParameter fromSparcsLiteral(@NotNull String inName) {
        // The lookup is a linear scan with a case-sensitive exact match on the literal, not the
        // constant name. Names and literals differ (RL_CONES has "RLCONS"), so valueOf cannot
        // stand in for this lookup.
        for (EcParameter ecParameter : EcParameter.values()) {
            if (ecParameter.isEquals(inName)) {
                return ecParameter;
            }
        }
        // An unknown literal yields null rather than an exception, so callers must check the
        // result.
        return null;
    }
}
