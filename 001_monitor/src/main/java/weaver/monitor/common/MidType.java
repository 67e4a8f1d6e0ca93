package weaver.monitor.common;

/**
 * Middleware the platform runs in; midType is the value written in app.properties.
 */
public enum MidType {
    TOMCAT("tomcat"),
    TONGWEB("tongweb"),
    TONGWEB8("tongweb8"),
    BES("bes"),
    BES955("bes955"),
    AAS("aas"),
    APUSIC("apusic"),
    PAS("pas"),
    TAS("tas"),
    InforSuiteV10("inforsuitev10"),
    FWCN("fwcn"),
    APUSICCloud("apusiccloud"),
    InforSuiteV10Cloud("inforsuitev10cloud"),
    BES955Cloud("bes955cloud"),
    TONGWEBCloud("tongwebcloud"),
    TONGWEB8Cloud("tongweb8cloud");

    private final String midType;

    MidType(String midType) {
        this.midType = midType;
    }

    public String getMidType() {
        return midType;
    }

    /**
     * Exact match on the midType value; null when none matches.
     */
    public static MidType getMidTypeenum(String midType) {
        for (MidType type : values()) {
            if (type.midType.equals(midType)) {
                return type;
            }
        }
        return null;
    }
}
